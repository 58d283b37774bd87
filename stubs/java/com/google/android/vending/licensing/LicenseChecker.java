// Stand-in for the licensing library's LicenseChecker (com.google.android.vending.licensing), which
// no registry serves, and for the store's licence server, which is not here. It always refuses: every
// check answers dontAllow, later, on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker
{
	/** The reason given with dontAllow: the server does not know this user as a buyer. */
	public static final int NOT_LICENSED = 1;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Takes the key as the licence client does: an RSA public key in Base64, else IllegalArgumentException. */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
		try
		{
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (Base64DecoderException e)
		{
			throw new IllegalArgumentException(e);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback)
	{
		// The policy's cached answer is ignored; the library checks it first and may allow.
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
