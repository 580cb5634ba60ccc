/*
 * Stand-in for the MARX driver's licence counter functions, a device that can't be had here: they work on the days
 * counter of a partition of the box that Jcbios simulates, and fail where the partition has none.
 */
package com.marx.jcbios;

import java.util.HashSet;
import java.util.Set;

public class JDO {

	private static final Set<Integer> references = new HashSet<>();

	public static String TEOS_ErrorToText(int code) {

		switch(code) {
			case 0:
				return "No error.";
			case Jcbios.NO_BOX:
				return "No box attached.";
			case Jcbios.NO_PARTITION:
				return "No such partition.";
			case Jcbios.NOT_OPEN:
				return "No partition open.";
			case Jcbios.NO_COUNTER:
				return "Partition has no licence counter.";
			case Jcbios.NO_REFERENCE:
				return "No reference set.";
			case Jcbios.OUT_OF_RANGE:
				return "Out of range.";
			default:
				return "Unknown error " + code + ".";
		}
	}

	public static int TEOS_DoCreateReference(int appID, int counter, int ram, int offset, int flags) {

		int returnCode = Jcbios.check(Jcbios.daysLeft(appID) == null ? Jcbios.NO_COUNTER : 0);
		if(returnCode == 0) {
			references.add(appID);
		}
		return returnCode;
	}

	public static int TEOS_DoGet(int appID, CBIOSInteger daysLeft, int counter, byte[] key) {

		int returnCode = Jcbios.check(references.contains(appID) ? 0 : Jcbios.NO_REFERENCE);
		if(returnCode == 0) {
			daysLeft.value = Integer.parseInt(Jcbios.daysLeft(appID).trim());
		}
		return returnCode;
	}

	public static int TEOS_DoDeleteReference(int appID) {

		return Jcbios.check(references.remove(appID) ? 0 : Jcbios.NO_REFERENCE);
	}
}
