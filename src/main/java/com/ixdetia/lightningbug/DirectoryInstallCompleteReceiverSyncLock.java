/*
 * Holds one process-wide registered flag, read and written under a private lock so each thread
 * sees the latest value; the class cannot be instantiated.
 */
package com.ixdetia.lightningbug;

public class DirectoryInstallCompleteReceiverSyncLock {
	private static final Object SYNCLOCK = new Object();

	private static boolean isRegistered;
	public static boolean getIsRegistered() {
		synchronized(SYNCLOCK) {
			return isRegistered;
		}
	}
	public static void setIsRegistered(boolean isRegistered) {
		synchronized(SYNCLOCK) {
			DirectoryInstallCompleteReceiverSyncLock.isRegistered = isRegistered;
		}
	}
	
	private DirectoryInstallCompleteReceiverSyncLock() {
	}
}
