// Stand-in for the licensing library's ValidationException (com.google.android.vending.licensing),
// which no registry serves: an obfuscated value that does not turn back.
package com.google.android.vending.licensing;

public class ValidationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ValidationException(String message)
	{
		super(message);
	}
}
