/*
 * Stand-in for the MARX driver's integer holder, a device's type that can't be had here: the driver writes a value.
 */
package com.marx.jcbios;

public class CBIOSInteger {

	int value;

	public int GetValue() {

		return value;
	}
}
