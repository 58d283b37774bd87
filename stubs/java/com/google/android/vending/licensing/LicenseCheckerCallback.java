// Stand-in for the licensing library's LicenseCheckerCallback (com.google.android.vending.licensing),
// which no registry serves: how the answer of a licence check comes back.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
