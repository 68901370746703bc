/*
 * Holds the plugin catalogue as a list of items and keeps one process-wide cached copy loaded from
 * the local database. getCurrent reads the stored directory and then runs two passes over it.
 * markUpExtras attaches a status flag set to each item, built from stored status and
 * installed-version rows, and saves it. markUpActivations then sets or clears the ACTIVATED flag
 * from package signatures. The order matters because activation reads the status that the first
 * pass attached. All static state goes through methods synchronized on the class, and XStream
 * aliases map the directory to XML with its items as repeated child elements.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.ixdetia.lightningbug.Session;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.XStreamUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.util.PackageUtil;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PluginDirectory
{
	/**
	 * Reports whether the stored last-update time lies more than the expiration period in the
	 * past. Example: an update 15 days ago gives 1,296,000,000 ms elapsed, which exceeds
	 * 1,209,600,000, so the result is true; 13 days ago gives false.
	 */
	public static boolean isDirectoryStale(Context ctx)
	{
		DbAdapter dbAdapter = new DbAdapter(ctx);
		dbAdapter.openReadOnly();
		
		Calendar lastUpdate = dbAdapter.getPluginDirectoryLastUpdate();
		
		dbAdapter.close();

		long now = Calendar.getInstance().getTimeInMillis();
		
		return (now - lastUpdate.getTimeInMillis()) > DIRECTORY_EXPIRATION_PERIOD;
	}
	
	/**
	 * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000. The product is computed in
	 * int arithmetic, stays below Integer.MAX_VALUE and is then widened to long.
	 */
	private static final long DIRECTORY_EXPIRATION_PERIOD = 1000 * 60 * 60 * 24 * 14;

	/**
	 * Process-wide cached directory; null until the first successful load or after refresh.
	 */
	private static PluginDirectory mCurrent;
	private static synchronized void setCurrent(PluginDirectory current)
	{
		mCurrent = current; 
	}
	
	public static synchronized PluginDirectory getCurrent(Context ctx)
	{
		return getCurrent(ctx, false);
	}
	
	/**
	 * Returns the cached directory, loading it when forceRefresh is true or nothing is cached. If
	 * the database yields no directory, the cache is left as it was, so the result can be the
	 * previous directory or null. The adapter stays open through both mark-up passes because
	 * markUpExtras reads and writes plugin rows through it.
	 */
	public static synchronized PluginDirectory getCurrent(Context ctx, boolean forceRefresh)
	{
		if(forceRefresh || mCurrent == null)
		{
			long start = System.currentTimeMillis();
			
			DbAdapter dbAdapter = new DbAdapter(ctx);
			dbAdapter.openReadOnly();
			PluginDirectory dir = dbAdapter.getPluginDirectory();
						
			if(dir != null)
			{
				// Must run before markUpActivations, which dereferences the status each item
				// receives here.
				markUpExtras(ctx, dir, dbAdapter);
				markUpActivations(ctx, dir);
				setCurrent(dir);
			}
			
			dbAdapter.close();
			LogUtil.d("PluginDirectory.getCurrent() - load duration: " + (System.currentTimeMillis() - start));
		}
		return mCurrent;
	}
	
	/**
	 * Only clears the cache; the reload happens lazily on the next getCurrent call.
	 */
	public static synchronized void refresh()
	{
		mCurrent = null;
	}
	
	/**
	 * Loads the directory if needed and counts items that need activation and carry the ACTIVATED
	 * flag; returns 0 when no directory can be loaded.
	 */
	public static synchronized int getPaidPluginActivationsCount(Context ctx)
	{
		PluginDirectory dir = getCurrent(ctx);
		if(dir == null) return 0;
		int count = 0;
		for(PluginDirectoryItem item : dir.getItems())
		{	
			if(item.getActivationRequired() && dir.isActivated(item.getId()))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds each item's status and writes it back through dbAdapter. With no stored status, a new
	 * one gets AVAILABLE or UNAVAILABLE, COMING_SOON for version "-1", and INSTALLED,
	 * MISSING_CONTENT and UPDATESAVAILABLE when a version row exists. With a stored status, its
	 * availability and COMING_SOON flags are reset to match the item, and INSTALLED and
	 * UPDATESAVAILABLE are set from the version row.
	 */
	private static synchronized void markUpExtras(Context ctx, PluginDirectory directory, DbAdapter dbAdapter)
	{
		Plugin.PluginStatusInfo[] statusInfos = dbAdapter.getPluginStatuses();
		Plugin.PluginVersionInfo[] versionInfos = dbAdapter.getPluginVersions();

		for(PluginDirectoryItem item : directory.getItems())
		{
			Plugin.PluginStatusInfo status = null;
			Plugin.PluginVersionInfo versionInfo = null;
			
			// There is no break here, so if several status rows match the id ignoring case, the
			// last one wins; the version loop below keeps the first match.
			for(Plugin.PluginStatusInfo s : statusInfos)
			{
				if(s.getPluginId().equalsIgnoreCase(item.getId()))
				{
					status = s;
				}
			}
			
			for(Plugin.PluginVersionInfo v : versionInfos)
			{
				if(v.getPluginId().equalsIgnoreCase(item.getId()))
				{
					versionInfo = v;
					break;
				}
			}
			
			if(status == null)
			{			
				status = new Plugin.PluginStatusInfo();
				status.setPluginId(item.getId());	
				status.setFlags(new Plugin.PluginStatusFlagMask());
				
				if(item.getIsAvailable())
				{
					status.getFlags().set(Plugin.PluginStatusFlags.AVAILABLE);						
				}
				else
				{
					 status.getFlags().set(Plugin.PluginStatusFlags.UNAVAILABLE);
				}
				
				// A directory version of "-1" marks the item as coming soon rather than as a real
				// version.
				if(!StringUtil.isNullOrEmpty(item.getVersion()) && item.getVersion().equalsIgnoreCase("-1"))
				{
					status.getFlags().set(Plugin.PluginStatusFlags.COMING_SOON);
				}
				
				if(versionInfo != null)
				{
					status.getFlags().set(Plugin.PluginStatusFlags.INSTALLED);
					
					// The installed plugin record, read only to check whether its content is
					// missing.
					Plugin installedPlugin = dbAdapter.getPlugin(item.getId());
					if(installedPlugin.checkForMissingContent(ctx))
					{
						status.getFlags().set(Plugin.PluginStatusFlags.MISSING_CONTENT);
					}
										
					if(areUpdatesAvailable(versionInfo, item))
					{
						status.getFlags().set(Plugin.PluginStatusFlags.UPDATESAVAILABLE);									
					}					
				}

				dbAdapter.insertOrUpdatePluginStatus(status);
			}
			else
			{	
				// A status still marked updating by a different session becomes INSTALL_FAILURE
				// with a message, because the current session did not start that update.
				if(status.getFlags().isUpdating() && !status.getSessionId().equalsIgnoreCase(Session.getSessionId(ctx)))
				{
					status.getFlags().clearUpdatingFlags();
					status.getFlags().set(Plugin.PluginStatusFlags.INSTALL_FAILURE);
					status.setMessage("plugin had an updating status but was from a different session");
				}
				
				// Available and unavailable are kept mutually exclusive by clearing the opposite
				// flag.
				if(item.getIsAvailable())
				{
					status.getFlags().unsetFlag(Plugin.PluginStatusFlags.UNAVAILABLE);
					status.getFlags().set(Plugin.PluginStatusFlags.AVAILABLE);						
				}
				else
				{
					status.getFlags().set(Plugin.PluginStatusFlags.UNAVAILABLE);
					status.getFlags().unsetFlag(Plugin.PluginStatusFlags.AVAILABLE);
				}
				
				if(!StringUtil.isNullOrEmpty(item.getVersion()) && item.getVersion().equalsIgnoreCase("-1"))
				{
					status.getFlags().set(Plugin.PluginStatusFlags.COMING_SOON);
				}
				else
				{
					status.getFlags().unsetFlag(Plugin.PluginStatusFlags.COMING_SOON);
				}	
	
				if(versionInfo != null)
				{
					status.getFlags().set(Plugin.PluginStatusFlags.INSTALLED);
										
					if(areUpdatesAvailable(versionInfo, item))
					{
						status.getFlags().set(Plugin.PluginStatusFlags.UPDATESAVAILABLE);									
					}					
				}

				dbAdapter.insertOrUpdatePluginStatus(status);
			}
			
			// Attaches the status, which markUpActivations, isActivated and callers read later.
			item.setStatus(status);
		}
	}
	
	/**
	 * Compares the installed version number with the directory version parsed as an int. Example:
	 * installed 3 and directory "5" gives true. A directory version of "abc" or null makes
	 * parseInt throw; the exception is swallowed and the result is false.
	 */
	private static boolean areUpdatesAvailable(Plugin.PluginVersionInfo versionInfo, PluginDirectoryItem item)
	{
		// Determine if updates are available.
		boolean updatesAvailable = false;
		try 
		{
			int itemVersion = Integer.parseInt(item.getVersion());
			if(versionInfo.getVersion() < itemVersion)
			{
				updatesAvailable = true;
			}
		}
		catch(Exception ex) {}
		
		return updatesAvailable;
	}

	/**
	 * Sets ACTIVATED on items needing activation only when a candidate package is signed with an
	 * accepted certificate: this app's own signatures or two fixed certificate strings. Items not
	 * needing activation are marked activated exactly when installed. If this app's own package
	 * info cannot be read, the method returns early and leaves the flags as markUpExtras set them.
	 */
	private static synchronized void markUpActivations(Context ctx, PluginDirectory directory)
	{
		PackageManager packMan = ctx.getPackageManager();
		PackageInfo packageInfo;
		try 
		{
			packageInfo = packMan.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		} 
		catch (PackageManager.NameNotFoundException e1) 
		{
			LogUtil.e("PluginDirectory.lookupActivations() - could not load package info for: " + ctx.getPackageName());
			e1.printStackTrace();
			return;
		}

		// The accepted list is rebuilt on every call, starting with this app's own signatures.
		List<String> validSignatures = new ArrayList<String>();
		for (Signature signature : packageInfo.signatures) 
		{
			validSignatures.add(signature.toCharsString());
		}

		// Additional known signing certificates accepted for activation
		validSignatures.add("308203953082027da00302010202047529388e300d06092a864886f70d01010b0500307b310b30090603550406130255533110300e06035504081307556e6b6e6f776e311730150603550407130e7761736867696e746f6e6720646331183016060355040a130f6c696768746e696e676275672e6d653111300f060355040b130870726f6475637473311430120603550403130b6368726973206e65776279301e170d3131313032303031303831395a170d3339303330373031303831395a307b310b30090603550406130255533110300e06035504081307556e6b6e6f776e311730150603550407130e7761736867696e746f6e6720646331183016060355040a130f6c696768746e696e676275672e6d653111300f060355040b130870726f6475637473311430120603550403130b6368726973206e657762793082012230"+
							"0d06092a864886f70d01010105000382010f003082010a0282010100a76a5911ee1686d8b8553ff63d007f5f7b017b492f77e507555cb79614d24c12c9917dedf4e9b504b4e68377ef4aa5620f43fcb0106b426ccd61c6b8cec148cd197c3756df898fe104dc58947d6bce791b7978702b01fab403543130e1be3a3eea20adf0f20678f8d790c092ef63e5a718e2a8734a221e3810b22238145d8298c5089c5c3f4a46df39bb762ac842027f6cc28ceb211f03803386176f14806ea76ccf9909a596add49499ba7169686e6f00504602d6d0fec3703c18534323ce6a996f67730ce4a50fe7cb6f5c72024ac89c19880cf17d2db49d2320bb5f17354b618f6f4861fd187e46416f2a599c50937a789198c782e515ccb862b4a28fecab0203010001a321301f301d0603551d0e04160414e07d01d7"+
							"ce1f7e1ee52988c5dc095b317878d540300d06092a864886f70d01010b050003820101006201cbf70c07cb6eb256c00bf6b206ef0ddcf033859ef9a67f3eb27718b34442d7ea31e82e9daed9d4abdbbf190002c300dbf435e7912bd9084ee3be1e1d46476fee65fad069a18532cc3100bde8a79a1fd9884f65d80329785b213804f880c54c08a3406735d0140b5dc9480c6e60181a43265c16465f1d0e5d1ed29d5d302258629428c91f5848a1c1e206fbd33e8e9a9e7d66a1353af4b768d1103575bbf7da5cf2c0ae9db3ffe18b3b6eb2b5d5bf5a123af865d703ddf54420a26d1e6cfb3a171a5c57f36cb1db8cb46c8b590935f260d7bb6b6ef94bad61ce873c803a54f4c9465e4fcbcc89a725e6a36c64bef9e7c0531f8dd8e7d403b1e129cd109fea");

		validSignatures.add("30820257308201c0a00302010202044a5a7d9a300d06092a864886f70d01010505003070310b3009060355040613025553311d301b060355040813144469737472696374206f6620436f6c756d626961311330110603550407130a57617368696e67746f6e31173015060355040a130e31393038204d65646961204c4c43311430120603550403130b4368726973204e65776279301e170d3039303731333030313933385a170d3339303730363030313933385a3070310b3009060355040613025553311d301b060355040813144469737472696374206f6620436f6c756d626961311330110603550407130a57617368696e67746f6e31173015060355040a130e31393038204d65646961204c4c43311430120603550403130b4368726973204e657762793081"+
		"9f300d06092a864886f70d010101050003818d0030818902818100"+
		"8150f1716df853efa4442d8c2b4190382e47b710bc52f610a4a29e"+
		"d087ba2e41738027c41d34ca14ce4344b29ab36a82bc9fbc5f834034532510ed9a3165f3286934a6748eb92afd4f6856a5698852261"+
		"441cfe46f3d3b593e19c06d9d5226d92763d3766411dde88658701ef21a2daab91e6d384a1e1eb5a1b19d3d99a058710203010001300d06092a864886f70d010105050003818100"+
		"6d91c5fad0094e8c3d3a9ed121d47caa9a4b64561453bf435572a6ef4862f42fa06bf6f6efbd98336bf4bdbe36234578098f846b38dff84b55e878e0a79c6c4ab59e328de5a63a20f6e32bfd10166"+
		"40056d2a618d06568e158df7e3153b3896accd82b517ccc776847"+
		"40e302d312ad9dbf3aeff316efd26158998abe32e496ba2");
								

		for (PluginDirectoryItem item : directory.getItems()) 
		{
			if (item.getActivationRequired()) 
			{
				// Cleared first, so a plugin whose key package was removed loses activation on the
				// next load.
				item.getStatus().getFlags().unsetFlag(Plugin.PluginStatusFlags.ACTIVATED);							
								
				// PackageUtil supplies the package names that can carry the activation key for
				// this item.
				String[] packageNames = PackageUtil.getValidPluginPackageNames(item.getApkKeyPackageName());

				// Set on the first matching signature so that all three nested loops exit at once.
				boolean breakFromLoop = false;

				for (String packagename : packageNames) 
				{
					PackageInfo packInfo;
					try 
					{
						// A package that is not installed throws NameNotFoundException, which is
						// caught below so the next candidate is tried.
						packInfo = packMan.getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
						if(packInfo != null)
						{
							for (Signature signature : packInfo.signatures) 
							{
								// Signatures are compared as the hex text from toCharsString,
								// ignoring case.
								String thisSignatureString = signature.toCharsString();
	
								for (String knownSignature : validSignatures) 
								{
									if (knownSignature.equalsIgnoreCase(thisSignatureString)) 
									{
										LogUtil.d("PluginDirectory.markUpActivations() - activated: " + item.getName());
										item.getStatus().getFlags().set(Plugin.PluginStatusFlags.ACTIVATED);
										breakFromLoop = true;
										break;
									}
								}
								if (breakFromLoop)
									break;
							}
							if (breakFromLoop)
								break;
						}
					} 
					catch (PackageManager.NameNotFoundException e) {}//nothing
				}
			}
			else
			{
				// Free items count as activated once installed, so isActivated answers for every
				// plugin.
				if (item.getStatus().getFlags().isInstalled())
				{
					item.getStatus().getFlags().set(Plugin.PluginStatusFlags.ACTIVATED);
				} 
			}
		}
	}

	private List<PluginDirectoryItem> mItems;
	
	public PluginDirectory()
	{
		mItems = new ArrayList<PluginDirectoryItem>();
	}
	
	public List<PluginDirectoryItem> getItems()
	{
		return mItems;
	}
	
	public void addItem(PluginDirectoryItem item)
	{
		mItems.add(item);
	}
	
	public void addItem(int index, PluginDirectoryItem item)
	{
		mItems.add(index, item);
	}
	
	/**
	 * Returns the first item of the category in directory order, or null when none match.
	 */
	public PluginDirectoryItem getFirstItemWhereCategoryIs(String category)
	{
		List<PluginDirectoryItem> items = getItemsWhereCategoryIs(category); 
		if(items != null && items.size() > 0)
		{
			return items.get(0);
		}
		return null;
	}
	
	/**
	 * Builds a new list, empty when nothing matches, comparing categories ignoring case.
	 */
	public List<PluginDirectoryItem> getItemsWhereCategoryIs(String category)
	{
		List<PluginDirectoryItem> items = new ArrayList<PluginDirectoryItem>();
		for(PluginDirectoryItem item : mItems)
		{
			if(item.getCategory().compareToIgnoreCase(category) == 0)
			{
				items.add(item);
			}
		}
		return items;
	}
	
	/**
	 * Each call creates a fresh XStream with the same aliases, so toXml and both fromXml overloads
	 * agree on the format.
	 */
	public static String toXml(PluginDirectory dir)
	{
		XStream xstream = XStreamUtil.createXStream();
		PluginDirectory.setXmlAliases(xstream);
        return xstream.toXML(dir);
	}
	
	public static PluginDirectory fromXml(String xml)
	{
		XStream xstream = XStreamUtil.createXStream();
		PluginDirectory.setXmlAliases(xstream);		
    	return (PluginDirectory)xstream.fromXML(xml);
	}
	
	public static PluginDirectory fromXml(InputStream xmlStream)
	{
		XStream xstream = XStreamUtil.createXStream();
		PluginDirectory.setXmlAliases(xstream);		
    	return (PluginDirectory)xstream.fromXML(xmlStream);
	}
	
	/**
	 * Items are written as repeated pluginDirectoryItem elements directly under pluginDirectory,
	 * with no wrapper for the list. Item aliases are registered too, so callers need only this
	 * call.
	 */
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("pluginDirectory", PluginDirectory.class);		

		xstream.addImplicitCollection(PluginDirectory.class, "mItems", "pluginDirectoryItem", PluginDirectoryItem.class);
		
		PluginDirectoryItem.setXmlAliases(xstream);
	}

	/**
	 * Returns items whose id matches any given id ignoring case, in directory order rather than
	 * the order of ids; each item appears at most once.
	 */
	public PluginDirectoryItem[] wherePluginIdEquals(String[] ids) 
	{
		List<PluginDirectoryItem> items = new ArrayList<PluginDirectoryItem>();
		for(PluginDirectoryItem item : this.getItems())
		{
			for(String id : ids)
			{
				if(item.getId().equalsIgnoreCase(id))
				{
					items.add(item);
					break;
				}
			}
		}
		PluginDirectoryItem[] itemArray = new PluginDirectoryItem[items.size()];
		itemArray = items.toArray(itemArray);
		return itemArray;
	}

	/**
	 * Returns the items that match none of the ids; an empty ids array returns every item.
	 */
	public PluginDirectoryItem[] wherePluginIdDoesntEqual(String[] ids) 
	{
		List<PluginDirectoryItem> items = new ArrayList<PluginDirectoryItem>();
		
		for(PluginDirectoryItem item : this.getItems())
		{
			boolean hasDifferentID = true;
			
			for(String id : ids)
			{
				if(item.getId().equalsIgnoreCase(id))
				{
					hasDifferentID = false;
					break;
				}
			}
			
			if(hasDifferentID)
			{
				items.add(item);
			}
		}
		PluginDirectoryItem[] itemArray = new PluginDirectoryItem[items.size()];
		itemArray = items.toArray(itemArray);
		return itemArray;
	}

	public boolean isActivated(Plugin plugin)
	{
		return isActivated(plugin.getId());
	}
	
	/**
	 * True when any item with this id, ignoring case, has ACTIVATED set; false for unknown ids.
	 */
	public boolean isActivated(String pluginId)
	{
		for(PluginDirectoryItem item : getItems())
		{
			if(item.getId().equalsIgnoreCase(pluginId)
					&& item.getStatus().getFlags().isSet(Plugin.PluginStatusFlags.ACTIVATED))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first item whose id matches ignoring case, or null.
	 */
	public PluginDirectoryItem getItem(String id)
	{
		for(PluginDirectoryItem item : getItems())
		{
			if(item.getId().equalsIgnoreCase(id))
			{
				return item;
			}
		}
		return null;
	}
}
