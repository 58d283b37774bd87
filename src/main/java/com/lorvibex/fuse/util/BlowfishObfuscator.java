package com.lorvibex.fuse.util;

import android.util.Log;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ValidationException;
import com.lorvibex.fuse.Jni;

import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

/**
 * An Obfuscator that encrypts through native code and prefixes a CRC32 checksum.
 */
public class BlowfishObfuscator implements Obfuscator
{
    private static final String TAG = "Base64Obfuscator";
    private static final String PREFERRED_ENCODING = "UTF-8";
    
    /**
     * Output has the form "<hex CRC32 of the plaintext>;<Base64 of the native ciphertext>". The
     * key argument is not used.
     */
    @Override
    public String obfuscate(String original, String key) 
    {
        // Get a checksum of the string
        String checksum = crc32(original);

        byte[] arr = Jni.FuseEncrypt(original);
        String base64Encrypted = com.google.android.vending.licensing.util.Base64.encode(arr);

        // Prefix the checksum to the string and return it
        return checksum + ";" + base64Encrypted;
    }
    
    @Override
    public String unobfuscate(String obfuscated, String key)  throws ValidationException 
    {
        // The Base64 alphabet contains no ';', so valid input splits into exactly two fields.
        // split drops trailing empty strings, so "abc;" gives one field and is rejected.
        String[] fields = obfuscated.split(";");

        // There should be exactly two fields. Throw a ValidationException if
        // we don't find it.
        if (fields.length != 2) 
        {
            throw new ValidationException("Multiple delimiters detected");
        }

        String checksum = fields[0];
        String base64Encrypted = fields[1];

        byte[] bytes = null;

        try 
        {
            bytes = com.google.android.vending.licensing.util.Base64.decode(base64Encrypted);
        } 
        catch (com.google.android.vending.licensing.util.Base64DecoderException e) 
        {
            throw new ValidationException(e.getMessage());
        }
        
        // The checksum is checked after decryption, so tampered data or data from another device
        // fails with a ValidationException instead of returning the wrong text.
        String original = Jni.FuseDecrypt(bytes);
        
        // Check the checksum for the original.
        if (!crc32(original).equals(checksum)) 
        {
            throw new ValidationException("Checksum mismatch");
        }
        
        return original;
    }
    
    private String crc32(String original) 
    {
        CRC32 crc32 = new CRC32();
        try 
        {
            // Java always supports UTF-8, so the fallback branch should not be reached in
            // practice.
            crc32.update(original.getBytes(PREFERRED_ENCODING));
        } 
        catch (UnsupportedEncodingException e) 
        {
             Log.w(TAG, "java.io.UnsupportedEncodingException while converting into " + PREFERRED_ENCODING);
            // If we can't encode in UTF-8, let's use plain encoding.
            crc32.update(original.getBytes());
        }
        // getValue holds the unsigned 32-bit CRC in a long. The hex has no leading zeros, so
        // 0x0000abcd becomes "abcd" (1 to 8 lowercase characters).
        return Long.toHexString(crc32.getValue());
    }
    
    private String crc32(byte[] original) 
    {
        CRC32 crc32 = new CRC32();
        crc32.update(original);
        return Long.toHexString(crc32.getValue());
    }
}
