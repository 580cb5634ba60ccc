/*
 * Wraps the CBIOS driver object returned by Activator in a set of static calls for starting,
 * unlocking, opening, querying and releasing a hardware box. Each method fetches the driver
 * afresh, makes one or more native calls and checks the integer return code, where zero means
 * success. On failure it logs the code's text from JDO and returns a fallback (empty string, 0,
 * empty array or null) instead of throwing. The box-description getters share getBoxInfoAdvanced,
 * and the partition getters share getApplicationInfo, so each of those getters queries the driver
 * again.
 */
package com.pritevex.dongle.marx.api;

import com.pritevex.dongle.marx.Activator;
import com.marx.jcbios.CBIOSAppInfo;
import com.marx.jcbios.CBIOSBoxInfoAdv;
import com.marx.jcbios.CBIOSInteger;
import com.marx.jcbios.JDO;
import com.marx.jcbios.Jcbios;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.chemclipse.logging.core.Logger;

public class CryptoBox {

	private static final Logger logger = Logger.getLogger(CryptoBox.class);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private CryptoBox() {

	}

	/**
	 * Use this method to do basic initializations of the TEOS driver.
	 */
	public static void startup() {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_Startup();
		if(returnCode != 0) {
			logger.error("Failed to start box: " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Use this method to unlock the box.
	 */
	public static void unlock() {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_UnlockBox();
		if(returnCode != 0) {
			logger.error("Failed to unlock box: " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Use this method to open the CBIOS and the specified partition
	 */
	public static void open(int applicationID) {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_OpenByApp(applicationID);
		if(returnCode != 0) {
			logger.error("Failed to open by application ID " + applicationID + ": " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Use this method to close the currently open partition.
	 */
	public static void close() {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_Close();
		if(returnCode != 0) {
			logger.error("Failed to close : " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Log out from the box.
	 */
	public static void logout() {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_Logout();
		if(returnCode != 0) {
			logger.error("Failed to logout: " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Use this method to cleanup all resources of the TEOS driver.
	 */
	public static void finish() {

		Jcbios cbios = Activator.getCBIOS();
		int returnCode = cbios.CBIOS_Finish();
		if(returnCode != 0) {
			logger.error("Failed to finish box: " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	/**
	 * Returns the driver's scan result unchecked, so a negative error code would reach the caller
	 * as a count.
	 */
	public static int getNumberDevices() {

		Jcbios cbios = Activator.getCBIOS();
		return cbios.CBIOS_ScanBoxes();
	}

	public static String getSerialNumber() {

		Jcbios cbios = Activator.getCBIOS();
		// The 16-byte buffer is read as an unsigned big-endian number and printed in decimal;
		// fifteen zero bytes followed by 0x01 give "1".
		byte[] serialNumber = new byte[16];
		int returnCode = cbios.CBIOS_GetSerialNumI(1, serialNumber);
		if(returnCode == 0) {
			return new BigInteger(1, serialNumber).toString();
		} else {
			logger.error("Failed to read serial number. " + JDO.TEOS_ErrorToText(returnCode));
		}
		return "";
	}

	public static String getType() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return "";
		}
		String type;
		// Only type 1 maps to "CBU2"; every other value, including unknown ones, falls back to
		// "CBU".
		switch(boxInfoAdv.type) {
			case 1:
				type = "CBU2";
				break;
			default:
				type = "CBU";
				break;
		}
		return type;
	}

	public static String getModel() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return "";
		}
		String model;
		// Unlisted model codes fall into the legacy default rather than producing an error.
		switch(boxInfoAdv.model) {
			case 18:
				model = "CrypToken XS";
				break;
			case 19:
				model = "CrypToken XL";
				break;
			case 1:
				model = "VERSA";
				break;
			case 2:
				model = "CRYPTO-BOX XS";
				break;
			case 3:
				model = "CRYPTO-BOX XL";
				break;
			default:
				model = "CRYPTO-BOX Legacy";
		}
		return model;
	}

	public static String getFirmwareVersion() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return "";
		}
		// Joins the two version parts with a dot; hiVersion 2 and loVersion 5 give "2.5".
		return "" + boxInfoAdv.hiVersion + "." + boxInfoAdv.loVersion;
	}

	public static int getSizeRAM() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return 0;
		}
		return boxInfoAdv.ramLen;
	}

	public static int getDeveloperID() {

		Jcbios cbios = Activator.getCBIOS();
		CBIOSInteger developerID = new CBIOSInteger();
		int returnCode = cbios.CBIOS_GetDeveloperIDI(1, developerID);
		if(returnCode == 0) {
			return developerID.GetValue();
		}
		// Unlike the other failures, this message omits the driver's error text, and the fallback
		// 0 cannot be told apart from a real ID of 0.
		logger.error("Failed to read developer ID.");
		return 0;
	}

	public static String getLabel() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return "";
		}
		// Decodes the label bytes with the platform default charset, and trim removes padding at
		// either end.
		return new String(boxInfoAdv.boxLabel).trim();
	}

	public static int getNumberPartitions() {

		CBIOSBoxInfoAdv boxInfoAdv = getBoxInfoAdvanced();
		if(boxInfoAdv == null) {
			return 0;
		}
		return boxInfoAdv.app;
	}

	public static String getLastErrorMessage() {

		Jcbios cbios = Activator.getCBIOS();
		// Reads the driver's last error, so the text reflects the most recent failed driver call.
		int error = cbios.CBIOS_GetDriverLastError();
		return JDO.TEOS_ErrorToText(error);
	}

	public static void userLogin(String password) {

		Jcbios cbios = Activator.getCBIOS();
		// Each password character becomes its uppercase hex digits and is then parsed back into
		// bytes; "AB" becomes "4142" and then {0x41, 0x42}.
		byte[] pwd = hexStringToByteArray(convertStringToHex(password));
		int returnCode = cbios.CBIOS_UPWLogin(pwd);
		if(returnCode != 0) {
			logger.error("Failed to login with user password: " + JDO.TEOS_ErrorToText(returnCode));
		}
	}

	public static byte[] readRAM2(int partitionIndex) {

		CBIOSAppInfo appInfo = getApplicationInfo(partitionIndex);
		if(appInfo == null) {
			return new byte[0];
		}
		Jcbios cbios = Activator.getCBIOS();
		// The buffer is sized from the ram2Size reported for the given index, and the read starts
		// at offset 0, so a zero size yields an empty array.
		byte[] ram2 = new byte[appInfo.ram2Size];
		int returnCode = cbios.CBIOS_ReadRAM2(0, appInfo.ram2Size, ram2, null);
		if(returnCode != 0) {
			logger.error("Failed to read RAM2: " + JDO.TEOS_ErrorToText(returnCode));
			return new byte[0];
		}
		return ram2;
	}

	public static int getPartitionNumber(int partitionIndex) {

		CBIOSAppInfo appInfo = getApplicationInfo(partitionIndex);
		if(appInfo == null) {
			return 0;
		}
		// Maps a position in the partition list to that partition's application ID, or 0 when its
		// info cannot be read.
		return appInfo.appID;
	}

	public static Date getExpirationDate(int partitionNumber, int ram, int offset) {

		Date expires = null;
		// A reference must be created before TEOS_DoGet can read the remaining days, and it is
		// deleted afterwards; any failed step leaves expires null.
		int errno = JDO.TEOS_DoCreateReference(partitionNumber, 1, ram, offset, 0);
		if(errno != 0) {
			logger.error("Failed to set reference for partition " + partitionNumber + " RAM " + ram + " at offset " + offset + " :" + JDO.TEOS_ErrorToText(errno));
		} else {
			CBIOSInteger daysLeft = new CBIOSInteger(); // The days left will be returned here
			errno = JDO.TEOS_DoGet(partitionNumber, daysLeft, 1, null);
			if(errno != 0) {
				logger.error("Failed to get license expiration days left:" + JDO.TEOS_ErrorToText(errno));
			} else {
				errno = JDO.TEOS_DoDeleteReference(partitionNumber);
				if(errno != 0) {
					logger.error("Failed to release reference on partition " + partitionNumber + " RAM " + ram + " :" + JDO.TEOS_ErrorToText(errno));
				} else {
					// A value of -1 is treated as unlimited and returned as the latest
					// representable Date.
					if(daysLeft.GetValue() == -1) {
						return new Date(Long.MAX_VALUE);
					} else {
						// Calculate date by adding one day for the first day the license is currently running
						Date now = new Date();
						Calendar cal = Calendar.getInstance();
						cal.setTime(now);
						// Adds one extra day for the current day; with 5 days left the result is
						// six days from now, at the current time of day.
						cal.add(Calendar.DATE, daysLeft.GetValue() + 1);
						expires = cal.getTime();
					}
				}
			}
		}
		return expires;
	}

	/**
	 * Returns null on failure so each public getter can substitute its own fallback.
	 */
	private static CBIOSBoxInfoAdv getBoxInfoAdvanced() {

		Jcbios cbios = Activator.getCBIOS();
		CBIOSBoxInfoAdv boxInfoAdv = new CBIOSBoxInfoAdv();
		int returnCode = cbios.CBIOS_GetBoxInfoAdvI(1, boxInfoAdv);
		if(returnCode != 0) {
			logger.error("Failed to read box type: " + JDO.TEOS_ErrorToText(returnCode));
			return null;
		}
		return boxInfoAdv;
	}

	private static CBIOSAppInfo getApplicationInfo(int index) {

		Jcbios cbios = Activator.getCBIOS();
		CBIOSAppInfo appInfo = new CBIOSAppInfo();
		// The index selects the partition whose sizes and ID are returned.
		int returnCode = cbios.CBIOS_GetAppInfoI(1, index, appInfo);
		if(returnCode != 0) {
			logger.error("Failed to application partition: " + JDO.TEOS_ErrorToText(returnCode));
			return null;
		}
		return appInfo;
	}

	private static String convertStringToHex(String str) {

		char[] chars = str.toCharArray();
		StringBuilder hex = new StringBuilder();
		for(char ch : chars) {
			// Appends each character's hex form without padding, in uppercase.
			hex.append(Integer.toHexString(ch).toUpperCase());
		}
		return hex.toString();
	}

	private static byte[] hexStringToByteArray(String s) {

		int len = s.length();
		// Two hex digits make one byte, so the array holds half as many bytes as the string has
		// characters.
		byte[] data = new byte[len / 2];
		for(int i = 0; i < len; i += 2) {
			data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
