/*
 * Mutable app-wide flags, plus the one storage-write permission listed for requesting.
 */
package com.EvbeDor.cutoutpaste.config;

public class Config {
	public static boolean launchedFromShare = false;
	public static final String[] requiredPermissions = {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};                  
	public static boolean fitToScreen = true;
}
