package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.util.PackageUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Downloads a URI to a local file in steps. initializeTask sends the GET and opens the response
 * stream once. Each runTaskIteration then reads up to 4096 bytes and appends them to the file.
 * Failures are reported through mInfo.status, and every early return aborts the request.
 */
public class DownloadTask extends Task
{
	private static final String EXTRA_URI_KEY = "uri";
	private static final String EXTRA_LOCALFILE_KEY = "localFile";
	
	/**
	 * The uri and the local file live in info.extras under fixed keys. The getters cast, so a
	 * value of another type under a key throws ClassCastException.
	 */
	public static String getUri(TaskInfo info)
	{
		return (String)info.extras.get(EXTRA_URI_KEY);
	}
	public static void setUri(TaskInfo info, String value)
	{
		info.extras.put(EXTRA_URI_KEY, value);
	}
	public static File getLocalFile(TaskInfo info)
	{
		return (File)info.extras.get(EXTRA_LOCALFILE_KEY);
	}
	public static void setLocalFile(TaskInfo info, File value)
	{
		info.extras.put(EXTRA_LOCALFILE_KEY, value);
	}
	
	public final String mUriAsString;
	public final File mLocalFile;
	
	private static final int BUFFER_SIZE = 4096;
	
	private boolean mInitialized = false;
	private URI mUri;
	private CloseableHttpClient mClient;
	private HttpGet mRequest;
	private HttpResponse mResponse;
	private InputStream mDownloadStream;
	
	/**
	 * Only reads the extras; a missing uri or file is rejected later in initializeTask, not here.
	 */
	public DownloadTask(Context context, TaskInfo info)
	{
		super(context, info);
		
		mUriAsString = getUri(info);
		mLocalFile = getLocalFile(info);
	}

	@Override
	protected boolean requiresInitialization()
	{
		// Once initialization succeeds it is not requested again. A failed attempt leaves
		// mInitialized false, so the next attempt repeats the whole request.
		return !mInitialized;
	}

	@Override
	protected boolean initializeTask()
	{
		if(StringUtil.isNullOrEmpty(mUriAsString))
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "no download uri specified";
			return false;
		}
		
		try
		{
			mUri = new URI(mUriAsString);
		}
		catch(URISyntaxException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "malformed uri: " + ex.getMessage();
			return false;
		}
		
		if(mLocalFile == null)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "no local file was assigned to this download";
			return false;
		}
		
		// Iterations append to the file, so leftover bytes from an earlier attempt would sit in
		// front of the new data.
		if(mLocalFile.exists()) mLocalFile.delete();
		
		mClient = HttpClients.createDefault();
		mRequest = new HttpGet(mUri);
		mRequest.addHeader("User-Agent", getUserAgentString(getContext()));
		mRequest.addHeader("Cache-Control", "no-cache");
		mRequest.addHeader("Pragma", "no-cache");

		try
		{
			mResponse = mClient.execute(mRequest);
		}
		catch(IllegalArgumentException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "malformed uri: " + ex.getMessage();
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		// thrown on networking issues
		catch(IOException ex)
		{
			// With no connected network the task waits on a resource. Otherwise it is a transient
			// failure with the cleared status message.
			mInfo.clearStatus();

			// detect network availability by requesting status via connectivity manager
			if(!isNetworkAvailable(getContext()))
			{
				mInfo.status = TaskStatus.WAITING_ON_RESOURCE;
				mInfo.statusMessage = "network unavailable";
			}
			else
			{
				// network is available, so just return as transient
				mInfo.status = TaskStatus.TRANSIENT_FAILURE;
			}
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		
		// initialize progress
		// this will be needed when firing on update events
		Header contentLength = mResponse.getFirstHeader("content-length");
		
		//TODO: handle requests that are chunked
		if(contentLength != null)
		{
			// The goal is read before the status code is checked, so a response without
			// Content-Length fails critically whatever its code. A non-numeric value throws
			// NumberFormatException, which is not caught here. Example: 10240 needs at least three
			// reads of up to 4096 bytes.
			mInfo.progressGoal = Integer.parseInt(contentLength.getValue());
		}
		else
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "content length header not found";
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}	
		
		// inspect the status code for proper reporting
		int statusCode = mResponse.getStatusLine().getStatusCode();
		// Only 503 is transient. The listed 5xx codes and the 300-307 and 400-417 ranges are
		// critical. Any other code, such as 200, 418 or 506, falls through and its body is
		// downloaded.
		if(statusCode == 503)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.TRANSIENT_FAILURE;
			mInfo.statusMessage = "http 503: service unavailable";
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		else if(statusCode == 500
				|| statusCode == 501
				|| statusCode == 502
				|| statusCode == 504
				|| statusCode == 505)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "http " + statusCode + ": " + mResponse.getStatusLine().getReasonPhrase();
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		else if(statusCode >= 300 && statusCode <= 307)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "redirects are not supported, http " + statusCode + ": " + mResponse.getStatusLine().getReasonPhrase();
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		else if(statusCode >= 400 && statusCode <= 417)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "http " + statusCode + ": " + mResponse.getStatusLine().getReasonPhrase();
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
					
		try
		{
			mDownloadStream = mResponse.getEntity().getContent();
		}
		// thrown if the content stream cannot be created
		catch(IllegalStateException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.TRANSIENT_FAILURE;

			// detect network availability by requesting status via connectivity manager
			if(!isNetworkAvailable(getContext()))
			{
				mInfo.status = TaskStatus.WAITING_ON_RESOURCE;
				mInfo.statusMessage = "network unavailable";
			}
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		// thrown by networking issues
		catch(IOException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.TRANSIENT_FAILURE;

			// detect network availability by requesting status via connectivity manager
			if(!isNetworkAvailable(getContext()))
			{
				mInfo.status = TaskStatus.WAITING_ON_RESOURCE;
				mInfo.statusMessage = "network unavailable";
			}
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			return false;
		}
		
		// initialization completed successfully
		mInitialized = true;
		
		return true;
	}

	@Override
	protected TaskIterationResults runTaskIteration()
	{
		TaskIterationResults ret = new TaskIterationResults();
		byte[] readBuffer = new byte[BUFFER_SIZE];
		
		int length = 0;
		try
		{
			// read returns -1 at end of stream and may return fewer bytes than the buffer holds.
			length = mDownloadStream.read(readBuffer);
		}
		catch(IOException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.TRANSIENT_FAILURE;
			mInfo.statusMessage = "could not read remote stream";
			
			// detect network availability by requesting status via connectivity manager
			if(!isNetworkAvailable(getContext()))
			{
				mInfo.status = TaskStatus.WAITING_ON_RESOURCE;
				mInfo.statusMessage = "network unavailable";
			}
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			ret.progressMade = 0;
			ret.continueIterating = false;
			return ret;
		}
		
		// validate content
		// validate data downloaded based on expected content length
		if(length == -1)
		{
			// all data has been read, let's confirm size
			mInfo.clearStatus();
			// Completion is judged only by the byte total matching Content-Length. For example,
			// 8192 received against a goal of 10240 is a transient failure, not COMPLETE.
			if(mInfo.progressMade != mInfo.progressGoal)
			{
				mInfo.status = TaskStatus.TRANSIENT_FAILURE;
				mInfo.statusMessage = "download failed checksum";
			}
			else
			{
				mInfo.status = TaskStatus.COMPLETE;
			}
			
			// the response has been read to its end, so its stream and the client are released
			try
			{
				mDownloadStream.close();
				mClient.close();
			}
			catch(IOException ex) { }
			
			ret.continueIterating = false;
			return ret;
		}
		
		// all data read this iteration needs to be written to local file
		FileOutputStream localOut;
		try
		{
			// The file is reopened in append mode and closed on every iteration, so no handle is
			// held between iterations.
			localOut = new FileOutputStream(mLocalFile, true);
			localOut.write(readBuffer, 0, length);
			localOut.close();
		}
		catch(FileNotFoundException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "local file could not be opened for writing";
			
			// need to be sure to close all resources when returning early
			mRequest.abort();
			
			ret.continueIterating = false;
			return ret;
		}
		// if we cannot write to the local file, we should return a critical error
		// as it could mean that the sd card was removed
		catch(IOException ex)
		{
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "local file was opened, but could not be written to";
		
			// need to be sure to close all resources when returning early
			mRequest.abort();

			ret.continueIterating = false;
			return ret;
		}
		
		ret.progressMade = length;
		ret.continueIterating = true;
		return ret;
	}
	
	/**
	 * True if any network reports CONNECTED. A missing service or network list yields false, which
	 * turns failures into WAITING_ON_RESOURCE.
	 */
	private final static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager service = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// if there is no connectivity_service, then we can't check network info anyways
		if(service == null) return false;
		
		NetworkInfo[] networks = service.getAllNetworkInfo();
		if(networks != null)
		{
	        for(int i=0; i< networks.length; i++)
	        {
	            if(networks[i].getState() == NetworkInfo.State.CONNECTED)
	            {
	                return true;
	            }
	        }
		}
		
		return false;
	}
	
	private static final Object mUserAgentStringSyncRoot = new Object();
	private static String mUserAgentString;
	/**
	 * Built once under a lock, as "Lightning Bug/<public version> Android/<release>". An empty
	 * result would be rebuilt on each call.
	 */
	public static String getUserAgentString(Context context)
	{
		synchronized(mUserAgentStringSyncRoot)
		{
			if(StringUtil.isNullOrEmpty(mUserAgentString))
			{
				mUserAgentString = String.format(	"Lightning Bug/%s Android/%s",
													PackageUtil.getPublicVersionNumber(context),
													Build.VERSION.RELEASE	);
			}
			
			return mUserAgentString;
		}
	}

}
