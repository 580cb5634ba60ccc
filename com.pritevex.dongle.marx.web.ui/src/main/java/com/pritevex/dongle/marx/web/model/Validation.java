/*
 * Gson fills these fields through the default constructor, so a field missing from the key's JSON
 * keeps its empty string.
 */
package com.pritevex.dongle.marx.web.model;

/**
 * What an activation key holds. Both fields stay empty strings when a key can't be read.
 */
public class Validation {

	private String serialNumber = "";
	private String userName = "";

	public String getSerialNumber() {

		return serialNumber;
	}

	public String getUserName() {

		return userName;
	}
}
