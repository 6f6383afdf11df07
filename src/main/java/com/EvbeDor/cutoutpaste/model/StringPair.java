/*
 * Immutable string key/value pair, set once in the constructor and read through getters.
 */
package com.EvbeDor.cutoutpaste.model;

public class StringPair {
	
	private String key;
	private String value;

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	
	public String getValue() {
		return value;
	}
	
	
	public String getKey() {
		return key;
	}

}
