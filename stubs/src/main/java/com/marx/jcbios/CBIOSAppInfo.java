/*
 * Stand-in for the MARX driver's partition details, a device's type that can't be had here: Jcbios fills them.
 */
package com.marx.jcbios;

public class CBIOSAppInfo {

	public int appID;
	public int ram2Size;
}
