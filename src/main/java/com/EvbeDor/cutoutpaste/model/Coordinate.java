/*
 * Mutable float x/y pair; toString prints it as "x, y".
 */
package com.EvbeDor.cutoutpaste.model;

public class Coordinate {

	public float x;
	public float y;
	
	
	
	public String toString() {
		return x + ", " + y ;
	}
}
