/*
 * Feature check whose isSupported returns true in every case.
 */
package com.EvbeDor.cutoutpaste.config;

public class Features {
    public static boolean isSupported() {
    	return true;
    }
}
