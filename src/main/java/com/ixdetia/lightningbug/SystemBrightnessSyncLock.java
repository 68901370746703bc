/*
 * Holds one process-wide brightness int, read and written under a lock; it reads 0 until set.
 */
package com.ixdetia.lightningbug;

public class SystemBrightnessSyncLock{
	private SystemBrightnessSyncLock(){}
	private static int brightness;
	private static final Object SYNCLOCK = new Object();
    public static int get(){
    	synchronized(SYNCLOCK){    		
    		return brightness;
    	}
    }
    public static void set(int value){
    	synchronized(SYNCLOCK){
    		brightness = value;
    	}
    }	
}
