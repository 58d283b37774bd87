// Stand-in for the licensing library's util.Base64, which no registry serves; it hands on to
// java.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64
{
	public static String encode(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws Base64DecoderException
	{
		try
		{
			// Rejects whitespace, which the library's decoder skips.
			return java.util.Base64.getDecoder().decode(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
