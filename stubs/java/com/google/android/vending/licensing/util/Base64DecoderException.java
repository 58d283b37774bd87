// Stand-in for the licensing library's util.Base64DecoderException, which no registry serves: text
// that is not Base64.
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message)
	{
		super(message);
	}
}
