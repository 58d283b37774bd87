// Stand-in for the licensing library's ServerManagedPolicy (com.google.android.vending.licensing),
// which no registry serves: the policy that keeps the licence server's answers, obfuscated.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	Context mContext;
	Obfuscator mObfuscator;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator)
	{
		mContext = context;
		mObfuscator = obfuscator;
	}
}
