/*
 * Holds a process-wide registration flag whose reads and writes are serialized on one private
 * lock; the private constructor allows only static use.
 */
package com.ixdetia.lightningbug;

public class PackageAddedReceiverSyncLock
{
	private static final Object SYNCLOCK = new Object();
	
	private static boolean isRegistered = false;
	public static boolean getIsRegistered()
	{
		synchronized(SYNCLOCK)
		{
			return isRegistered;
		}
	}
	public static void setIsRegistered(boolean value)
	{
		synchronized(SYNCLOCK)
		{
			isRegistered = value;
		}
	}
	
	//private Constructor prevents instantiation
	private PackageAddedReceiverSyncLock() {}
}
