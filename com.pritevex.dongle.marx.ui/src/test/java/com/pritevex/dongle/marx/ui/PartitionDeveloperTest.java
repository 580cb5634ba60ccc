/*
 * Checks, against the simulated box, how Partition names plug-in IDs and reads licence end dates,
 * and how Developer names the box's developer ID, including when no box is attached.
 */
package com.pritevex.dongle.marx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.marx.jcbios.Jcbios;
import com.pritevex.dongle.marx.api.CryptoBox;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

/**
 * Runs against the box in com.pritevex.dongle.marx/src/test/resources/test-box.properties, which the build names in -Dcbios.box.
 */
class PartitionDeveloperTest {

  @Test
  void namesPartitionsAndReadsTheirLicences() {

    // Each test starts the box up itself, since JUnit fixes no order between tests.
    CryptoBox.startup();
    assertEquals("NIST 23", Partition.getPluginName(10021));
    // An ID that has no name gives "Unknown", not null.
    assertEquals("Unknown", Partition.getPluginName(21));
    assertEquals(LocalDate.now().plusDays(31), Partition.getExpirationDate(10011).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    // This partition gets the largest possible Date rather than null.
    assertEquals(Long.MAX_VALUE, Partition.getExpirationDate(10013).getTime());
    // 10099 has no licence counter (see CryptoBoxTest), and it gives null just as 12345 does.
    assertNull(Partition.getExpirationDate(10099));
    assertNull(Partition.getExpirationDate(12345));
  }

  @Test
  void namesTheDeveloper() {

    CryptoBox.startup();
    Jcbios.simulateDeveloperID(66783);
    assertEquals("Example Vendor Corp.", Developer.getName());
    Jcbios.simulateDeveloperID(1);
    assertEquals("", Developer.getName());
    // Clearing cbios.box before startup makes it find no box; the property is put back at once so
    // later tests see the box again.
    String box = System.clearProperty("cbios.box");
    CryptoBox.startup();
    System.setProperty("cbios.box", box);
    assertEquals("", Developer.getName());
  }
}
