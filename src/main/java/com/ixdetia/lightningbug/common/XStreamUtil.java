package com.ixdetia.lightningbug.common;

import android.os.SystemClock;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

public class XStreamUtil {
	private final static Object createXStream_synclock = new Object();
	/**
	 * Creates a new XStream instance. Creation is synchronized; if it fails,
	 * it is retried once after a short pause. Objects read from XML are built with their default
	 * constructors, so fields that the XML leaves out keep their initial values.
	 * @return
	 */
	public static XStream createXStream () {
		// Only one XStream is created at a time. A failure is retried once after 200 ms, and a
		// second failure reaches the caller.
		synchronized (createXStream_synclock) {
			try {
				return new XStream(new PureJavaReflectionProvider());
			} catch (Exception e) {
				SystemClock.sleep(200);
				return new XStream(new PureJavaReflectionProvider());
			}
		}
	}
	
	private XStreamUtil() {
		
	}
}
