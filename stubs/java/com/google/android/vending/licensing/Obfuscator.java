// Stand-in for the licensing library's Obfuscator (com.google.android.vending.licensing), which no
// registry serves: turns the cached licence values into text and back.
package com.google.android.vending.licensing;

public interface Obfuscator
{
	String obfuscate(String original, String key);

	String unobfuscate(String obfuscated, String key) throws ValidationException;
}
