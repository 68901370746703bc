/*
 * Hands out one random UUID string per context. The id is kept while callers pass a context with
 * the same hash code, and it is replaced on the first call or whenever the hash changes.
 */
package com.ixdetia.lightningbug;

import android.content.Context;

import java.util.UUID;

public class Session {
	private Session(){
		
	}
	private static final Object SYNCLOCK = new Object();
	private static UUID mSessionId;
	private static int contextHashCode;
	public static String getSessionId(Context context){ 
		synchronized(SYNCLOCK){
			if(mSessionId == null || context.hashCode() != contextHashCode){
				mSessionId = UUID.randomUUID();
			}
			contextHashCode = context.hashCode();
			return mSessionId.toString();
		}
	}
}
