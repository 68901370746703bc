package com.ixdetia.lightningbug.common;

import android.os.SystemClock;

import com.thoughtworks.xstream.XStream;

public class XStreamUtil {
	private final static Object createXStream_synclock = new Object();
	/**
	 * Creates a new XStream instance. Creation is synchronized; if it fails,
	 * it is retried once after a short pause.
	 * @return
	 */
	public static XStream createXStream () {
		// Only one XStream is created at a time. A failure is retried once after 200 ms, and a
		// second failure reaches the caller.
		synchronized (createXStream_synclock) {
			try {
				return new XStream();
			} catch (Exception e) {
				SystemClock.sleep(200);
				return new XStream();
			}
		}
	}
	
	private XStreamUtil() {
		
	}
}
