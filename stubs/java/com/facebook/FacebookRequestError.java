// Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): a Graph request that failed.
package com.facebook;

public class FacebookRequestError
{
	private final String mErrorMessage;

	FacebookRequestError(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
