package com.EvbeDor.cutoutpaste.b;

/**
 * isSupported always returns true.
 */
public class Features {
    public static boolean isSupported() {
    	return true;
    }
}
