/*
 * Drives CryptoBox through a full session against the simulated box and reads its partitions, RAM2
 * and licence dates. It also checks that every getter falls back to zero, empty or null when no
 * box is attached.
 */
package com.pritevex.dongle.marx.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.marx.jcbios.Jcbios;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Runs against the box in src/test/resources/test-box.properties, which the build names in -Dcbios.box.
 */
class CryptoBoxTest {

	@Test
	void readsTheBoxDetails() {

		// Set before startup so that getDeveloperID below reports this ID.
		Jcbios.simulateDeveloperID(65629);
		CryptoBox.startup();
		CryptoBox.unlock();
		assertEquals(1, CryptoBox.getNumberDevices());
		// The leading byte 0x80 still gives a positive number.
		assertEquals("170141183460469231731687303715884105770", CryptoBox.getSerialNumber());
		assertEquals("CBU", CryptoBox.getType());
		assertEquals("CrypToken XS", CryptoBox.getModel());
		assertEquals("3.1", CryptoBox.getFirmwareVersion());
		assertEquals(8191, CryptoBox.getSizeRAM());
		assertEquals(65629, CryptoBox.getDeveloperID());
		assertEquals("Test Box", CryptoBox.getLabel());
		assertEquals(3, CryptoBox.getNumberPartitions());
		// Login, logout and finish must leave the last error at none.
		CryptoBox.userLogin("secret");
		CryptoBox.logout();
		CryptoBox.finish();
		assertEquals("No error.", CryptoBox.getLastErrorMessage());
	}

	@Test
	void readsPartitionsAndLicences() {

		CryptoBox.startup();
		// Partitions are counted from 1; index 4 lies past the box's three and gives 0.
		assertEquals(10011, CryptoBox.getPartitionNumber(1));
		assertEquals(10099, CryptoBox.getPartitionNumber(3));
		assertEquals(0, CryptoBox.getPartitionNumber(4));
		// RAM2 is read from the partition opened here, so the read must sit between open and
		// close.
		CryptoBox.open(10011);
		assertArrayEquals("abc".getBytes(), CryptoBox.readRAM2(1));
		CryptoBox.close();
		Date expires = CryptoBox.getExpirationDate(10011, 2, 0);
		assertEquals(LocalDate.now().plusDays(31), expires.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		// One partition gives a Date at Long.MAX_VALUE; 10099 has no counter, gives null and
		// leaves that reason as the last error.
		assertEquals(Long.MAX_VALUE, CryptoBox.getExpirationDate(10013, 2, 0).getTime());
		assertNull(CryptoBox.getExpirationDate(10099, 2, 0));
		assertEquals("Partition has no licence counter.", CryptoBox.getLastErrorMessage());
	}

	@Test
	void fallsBackWithoutABox() {

		// Without cbios.box no box is found; finally restores the property even when an assertion
		// fails, so the other tests keep their box.
		String box = System.clearProperty("cbios.box");
		try {
			CryptoBox.startup();
			assertEquals(0, CryptoBox.getNumberDevices());
			assertEquals("", CryptoBox.getSerialNumber());
			assertEquals("", CryptoBox.getModel());
			assertEquals(0, CryptoBox.getNumberPartitions());
			assertEquals(0, CryptoBox.getDeveloperID());
			assertArrayEquals(new byte[0], CryptoBox.readRAM2(1));
			assertNull(CryptoBox.getExpirationDate(10011, 2, 0));
			assertEquals("No box attached.", CryptoBox.getLastErrorMessage());
		} finally {
			System.setProperty("cbios.box", box);
		}
	}
}
