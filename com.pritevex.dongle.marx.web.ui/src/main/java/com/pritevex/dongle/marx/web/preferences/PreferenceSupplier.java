/*
 * Gives one shared instance that names the secure-storage node holding the activation key, so
 * every reader and writer uses the same node.
 */
package com.pritevex.dongle.marx.web.preferences;

public class PreferenceSupplier {

	private static final PreferenceSupplier preferenceSupplier = new PreferenceSupplier();

	public static PreferenceSupplier INSTANCE() {

		return preferenceSupplier;
	}

	/**
	 * The secure storage node that the web login page and the web provider share.
	 */
	public String getPreferenceNode() {

		return "com.pritevex.dongle.marx.web";
	}
}
