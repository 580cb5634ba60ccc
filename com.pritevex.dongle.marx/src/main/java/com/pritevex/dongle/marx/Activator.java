/*
 * Keeps one Jcbios driver object, made when the class loads, for every caller to share.
 */
package com.pritevex.dongle.marx;

import com.marx.jcbios.Jcbios;

public class Activator {

	private static final Jcbios cbios = new Jcbios();

	/**
	 * The one driver instance that CryptoBox, the developer lookup and the pages share.
	 */
	public static Jcbios getCBIOS() {

		return cbios;
	}
}
