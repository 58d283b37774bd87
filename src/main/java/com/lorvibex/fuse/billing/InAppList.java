/*
 * Fixed product IDs that billing setup queries for details and ownership.
 */
package com.lorvibex.fuse.billing;

public class InAppList {

    public static final String[] mInAppItems = {
    	"gwiap_chapter6",
    	"gwiap_masterkey"
      };
}
