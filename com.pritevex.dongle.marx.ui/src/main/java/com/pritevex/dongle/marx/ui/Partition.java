/*
 * Maps dongle partition numbers to plugin display names and reads a partition's license expiration
 * date. Each expiration read wraps a single query in its own CryptoBox session: open, user login,
 * query, then logout and close.
 */
package com.pritevex.dongle.marx.ui;

import com.pritevex.dongle.marx.api.CryptoBox;

import java.util.Date;

public class Partition {

  public static String getPluginName(int partition) {

    /*
     * Partition numbers are offset by 10000.
     */
    int number = partition - 10000;
    // For example, partition 10019 gives number 19, which maps to "Quantitation". Any number not
    // listed falls to "Unknown".
    switch(number) {
    case 18:
      return "Handbook";
    case 19:
      return "Quantitation";
    case 20:
      return "NIST Connector";
    case 21:
      return "NIST 23";
    case 22:
      return "MOSH/MOAH";
    case 23:
      return "NIST 08 (Demo)";
    case 33:
      return "PBM";
    case 32:
      return "Power Tools";
    case 34:
      return "RRF";
    case 35:
      return "Terpenoids Database";
    case 36:
      return "Allotrope";
    case 37:
      return "MACE";
    case 38:
      return "AMDIS";
    case 11:
      return "ChromIdent";
    case 16:
      return "NIST 20";
    case 40:
      return "Ambient Air";
    case 41:
      return "ChromInspector";
    case 42:
      return "TVOC";
    case 43:
      return "Chrom2Quant";
    case 13:
      return "MCR-AR";
    default:
      return "Unknown";
    }
  }

  public static Date getExpirationDate(int partitionNumber) {

    // The session must be opened and logged into before the expiration query can be made.
    CryptoBox.open(partitionNumber);
    CryptoBox.userLogin("<CRYPTOBOX_USER_PASSWORD>");
    Date date = CryptoBox.getExpirationDate(partitionNumber, 2, 0);
    // A missing date ends the session the same way as a found one, so the box is closed on both
    // paths. The preference page shows a null result as an invalid license.
    if(date == null) {
      CryptoBox.logout();
      CryptoBox.close();
      return null;
    }
    CryptoBox.logout();
    CryptoBox.close();
    return date;
  }
}
