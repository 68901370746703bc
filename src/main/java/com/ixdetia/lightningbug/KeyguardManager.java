package com.ixdetia.lightningbug;

import android.content.Context;

import com.ixdetia.lightningbug.common.LogUtil;

/**
 * Manages the use of keyguard status for the device.  It provides a static API to
 * disable the device's keyguard, and query its state.
 * 
 */
public class KeyguardManager
{
	/*
	 * Interface that defines a class used to receive a callback after securely exiting the keyguard.
	 */
	public static interface LaunchOnKeyguardExit
	{
		public void LaunchOnKeyguardExitSuccess();
	}

	/**
	 * Set only while this class holds the keyguard disabled; null means there is nothing to
	 * reenable.
	 */
	private static android.app.KeyguardManager.KeyguardLock mLock;
	/**
	 * Obtained once by initialize and then cached. Until then, inKeyguardRestrictedInputMode
	 * reports false.
	 */
	private static android.app.KeyguardManager mManager;
	
	
	/*
	 * Private class constructor.
	 */
	private KeyguardManager()
	{
		return;
	}


	/**
	 * Attempt to disable keyguard, if the device keyguard is enabled.
	 */
	public static synchronized void disableKeyguard(final Context context)
	{
		initialize(context);
		// A lock this class already holds is kept, so reenableKeyGuard can still release it.
		if (mLock != null)
			return;
		// The keyguard is disabled only when it is showing, so reenabling later cannot lock a
		// device that was already unlocked.
		if (mManager.inKeyguardRestrictedInputMode())
		{
			mLock = mManager.newKeyguardLock("LightningBug");
			mLock.disableKeyguard();
			LogUtil.v("KeyguardManager.disableKeyguard() - keyguard disabled");
		}
		else
		{
			mLock = null;
		}
	}


	/**
	 * Reenables the keyguard, if not null.
	 */
	public static synchronized void reenableKeyGuard()
	{
		if ((KeyguardManager.mManager != null)
				&& (KeyguardManager.mLock != null))
		{
			KeyguardManager.mLock.reenableKeyguard();
			// Cleared so that a repeated call does nothing.
			KeyguardManager.mLock = null;
			LogUtil.v("KeyguardManager.reenableKeyGuard() - keyguard reenabled");
		}
	}


	/**
	 * Helper method to obtain the system keyguard manager, if not already obtained.
	 * 
	 * @param context
	 */
	public static synchronized void initialize(final Context context)
	{
		if (KeyguardManager.mManager == null)
		{
			mManager = (android.app.KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
		}
	}


	/**
	 * If keyguard is currently displayed, this method will securely exit
	 * the device keyguard.  Otherwise, no action is performed.
	 * 
	 * @param launchOnKeyguardExit	Interface implemented by object if a callback is needed after securely exiting keyguard.
	 */
	public static synchronized void exitKeyguardSecurely(
			final KeyguardManager.LaunchOnKeyguardExit launchOnKeyguardExit)
	{
		// Uses only the cached manager. Without an earlier initialize or disableKeyguard, this
		// takes the else branch and fires the callback at once.
		if (inKeyguardRestrictedInputMode())
		{
			LogUtil.v("KeyguardManager.exitKeyguardSecurely() - attempting to exit securely");
			mManager
					.exitKeyguardSecurely(new android.app.KeyguardManager.OnKeyguardExitResult()
					{
						public void onKeyguardExitResult(boolean success)
						{
							//-- first, reenable keyguard
							KeyguardManager.reenableKeyGuard();

							if (success)
							{
								LogUtil.v("KeyguardManager.exitKeyguardSecurely() - secure exit succeeded");

								// Did we get a callback listener?  If so, fire it's method.
								if (launchOnKeyguardExit != null)
									launchOnKeyguardExit.LaunchOnKeyguardExitSuccess();
							} else
							{
								LogUtil.e("KeyguardManager.exitKeyguardSecurely() - secure exit failed");

							}
						}
					});
		} else
		{
			// Wasn't in keyguard mode, so don't need to launch.
			if (launchOnKeyguardExit != null)
				launchOnKeyguardExit.LaunchOnKeyguardExitSuccess();
		}
	}


	/**
	 * Wrapper to determine if in keyguard mode.
	 * 
	 * @return Booleam indication if keyguard is active.
	 */
	public static synchronized boolean inKeyguardRestrictedInputMode()
	{
		boolean locked = false;

		if (mManager != null)
		{
			// Reads the live state on every call; the result is never cached.
			locked = mManager.inKeyguardRestrictedInputMode();

			LogUtil.v("KeyguardManager.inKeyguardRestrictedInputMode() - "
					+ locked);
		}
		
		return locked;
	}

}
