package com.lorvibex.fuse;

public class NativeLibrary
{  
  /** Name of the library file *without* any leading 'lib' or trailing '.so' */
  static public final String Name = "Getaway"; 
  /**
   * Public key kept as a Base64 string constant.
   */
  static public final String base64EncodedPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOyXF8UkP7Cs047VXdgjSaSWz+eyUUt3PdKWasrIBkGDD9ORPgUShYp9F7txDm6ApI+8A6gd97rte1DUT0a7zc53Y+kS0E5UNeXkiwVaRNrQVG1b5qFuG7UQJW9hADNKzLgGnjwDSJZlGPU2GjaHvEsCn7pCOPw1E8nv9L3MFerwIDAQAB";
}
