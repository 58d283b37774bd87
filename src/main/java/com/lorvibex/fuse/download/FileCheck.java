/*
 * Reports whether every path in the asset list exists on disk, returning false at the first
 * missing file and true for an empty list.
 */
package com.lorvibex.fuse.download;

import java.io.File;

public class FileCheck {
	
	private static final String[] AssetsList = {
		"/sdcard/Android/obb/com.lorvibex.Getaway/main.106.com.lorvibex.Getaway.obb",
	};
	
	public static boolean expansionFilesDelivered() {
		for (String fileName : AssetsList) {
			File   checkFile = new File(fileName);
			if (checkFile.exists() == false)
				return false;
		}
		return true;
	}
	
}
