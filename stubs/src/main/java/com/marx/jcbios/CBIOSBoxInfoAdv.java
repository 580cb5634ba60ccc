/*
 * Stand-in for the MARX driver's box details, a device's type that can't be had here: Jcbios fills them.
 */
package com.marx.jcbios;

public class CBIOSBoxInfoAdv {

	public int type;
	public int model;
	public int hiVersion;
	public int loVersion;
	public int ramLen;
	public byte[] boxLabel;
	/** The number of partitions. */
	public int app;
}
