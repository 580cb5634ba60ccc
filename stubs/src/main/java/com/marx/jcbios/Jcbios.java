/*
 * Stand-in for the MARX CRYPTO-BOX driver, a device that can't be had here. It simulates one box, read from the
 * properties file that the system property cbios.box names (see stubs/box.properties), again at each Startup and
 * ScanBoxes. Without the property or the file no box is attached: ScanBoxes gives 0, every other call an error code.
 */
package com.marx.jcbios;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

public class Jcbios {

	static final int NO_BOX = 1;
	static final int NO_PARTITION = 2;
	static final int NOT_OPEN = 3;
	static final int NO_COUNTER = 4;
	static final int NO_REFERENCE = 5;
	static final int OUT_OF_RANGE = 6;
	/*
	 * The developer ID is never read from the box file or a setting: the box reports one that no provider approves.
	 */
	private static int developerID = 4711;
	private static Properties box;
	private static int selected;
	private static int lastError;

	/**
	 * Only for a test's own call: the developer ID that the simulated box reports from now on.
	 */
	public static void simulateDeveloperID(int id) {

		developerID = id;
	}

	public int CBIOS_Startup() {

		scan();
		lastError = 0;
		return check(0);
	}

	public int CBIOS_ScanBoxes() {

		scan();
		return box == null ? 0 : 1;
	}

	public int CBIOS_UnlockBox() {

		return check(0);
	}

	public int CBIOS_OpenByApp(int appID) {

		int returnCode = check(Arrays.stream(partitions()).anyMatch(id -> id == appID) ? 0 : NO_PARTITION);
		if(returnCode == 0) {
			selected = appID;
		}
		return returnCode;
	}

	public int CBIOS_Close() {

		selected = 0;
		return check(0);
	}

	public int CBIOS_UPWLogin(byte[] password) {

		return check(0);
	}

	public int CBIOS_Logout() {

		return check(0);
	}

	public int CBIOS_Finish() {

		return check(0);
	}

	public int CBIOS_GetDriverLastError() {

		return lastError;
	}

	public int CBIOS_GetSerialNumI(int boxNumber, byte[] serialNumber) {

		int returnCode = check(boxNumber == 1 ? 0 : NO_BOX);
		if(returnCode == 0) {
			byte[] serial = HexFormat.of().parseHex(box.getProperty("serial"));
			System.arraycopy(serial, 0, serialNumber, 0, Math.min(serial.length, serialNumber.length));
		}
		return returnCode;
	}

	public int CBIOS_GetDeveloperIDI(int boxNumber, CBIOSInteger id) {

		int returnCode = check(boxNumber == 1 ? 0 : NO_BOX);
		if(returnCode == 0) {
			id.value = developerID;
		}
		return returnCode;
	}

	public int CBIOS_GetBoxInfoAdvI(int boxNumber, CBIOSBoxInfoAdv info) {

		int returnCode = check(boxNumber == 1 ? 0 : NO_BOX);
		if(returnCode == 0) {
			String[] firmware = box.getProperty("firmware").split("\\.");
			info.type = Integer.parseInt(box.getProperty("type"));
			info.model = Integer.parseInt(box.getProperty("model"));
			info.hiVersion = Integer.parseInt(firmware[0]);
			info.loVersion = Integer.parseInt(firmware[1]);
			info.ramLen = Integer.parseInt(box.getProperty("ram"));
			info.boxLabel = box.getProperty("label", "").getBytes(StandardCharsets.UTF_8);
			info.app = partitions().length;
		}
		return returnCode;
	}

	/**
	 * The index counts the box's partitions from 1.
	 */
	public int CBIOS_GetAppInfoI(int boxNumber, int index, CBIOSAppInfo info) {

		int[] partitions = partitions();
		int returnCode = check(boxNumber != 1 ? NO_BOX : index < 1 || index > partitions.length ? NO_PARTITION : 0);
		if(returnCode == 0) {
			info.appID = partitions[index - 1];
			info.ram2Size = ram2(info.appID).length;
		}
		return returnCode;
	}

	/**
	 * Reads the RAM2 of the partition that OpenByApp selected.
	 */
	public int CBIOS_ReadRAM2(int offset, int length, byte[] buffer, byte[] key) {

		byte[] ram2 = ram2(selected);
		int returnCode = check(selected == 0 ? NOT_OPEN : offset < 0 || offset + length > ram2.length ? OUT_OF_RANGE : 0);
		if(returnCode == 0) {
			System.arraycopy(ram2, offset, buffer, 0, length);
		}
		return returnCode;
	}

	/**
	 * Gives the code, or NO_BOX when no box is attached, and keeps it as the last error when it is one.
	 */
	static int check(int returnCode) {

		if(box == null) {
			returnCode = NO_BOX;
		}
		if(returnCode != 0) {
			lastError = returnCode;
		}
		return returnCode;
	}

	/**
	 * The days left on the partition's licence counter, -1 for unlimited, or null where it has none.
	 */
	static String daysLeft(int appID) {

		return box == null ? null : box.getProperty("partition." + appID + ".days");
	}

	private static byte[] ram2(int appID) {

		return box == null ? new byte[0] : box.getProperty("partition." + appID + ".ram2", "").getBytes(StandardCharsets.UTF_8);
	}

	private static int[] partitions() {

		String partitions = box == null ? "" : box.getProperty("partitions", "").trim();
		return partitions.isEmpty() ? new int[0] : Arrays.stream(partitions.split(",")).mapToInt(id -> Integer.parseInt(id.trim())).toArray();
	}

	private static void scan() {

		box = null;
		selected = 0;
		String file = System.getProperty("cbios.box");
		if(file != null) {
			try (Reader reader = Files.newBufferedReader(Path.of(file))) {
				Properties properties = new Properties();
				properties.load(reader);
				box = properties;
			} catch(IOException e) {
				// No file: no box is plugged in.
			}
		}
	}
}
