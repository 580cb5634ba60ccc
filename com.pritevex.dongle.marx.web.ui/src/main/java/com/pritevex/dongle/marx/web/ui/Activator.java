/*
 * Hands every caller the one Activator made at class load and its single JFace PreferenceStore,
 * which starts empty and has no file.
 */
package com.pritevex.dongle.marx.web.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class Activator {

	private static final Activator plugin = new Activator();
	private final IPreferenceStore preferenceStore = new PreferenceStore();

	public static Activator getDefault() {

		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {

		return preferenceStore;
	}
}
