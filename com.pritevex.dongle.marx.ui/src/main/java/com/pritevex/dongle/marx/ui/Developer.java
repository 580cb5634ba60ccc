/*
 * Looks up a display name for the attached dongle's developer ID through the native CBIOS binding.
 * It returns an empty string when the read fails or the ID matches no listed entry, and logs
 * either case.
 */
package com.pritevex.dongle.marx.ui;

import com.marx.jcbios.CBIOSInteger;
import com.marx.jcbios.Jcbios;

import org.eclipse.chemclipse.logging.core.Logger;

public class Developer {

  private static final Logger logger = Logger.getLogger(Developer.class);

  public static String getName() {

    Jcbios cbios = com.pritevex.dongle.marx.Activator.getCBIOS();
    CBIOSInteger developerID = new CBIOSInteger();
    // A return code of zero means the read succeeded. Any other code skips the lookup and logs an
    // error instead.
    if(cbios.CBIOS_GetDeveloperIDI(1, developerID) == 0) {
      switch(developerID.GetValue()) {
      case 65629:
        return "Sample Instruments Inc.";
      case 66783:
        return "Example Vendor Corp.";
      default:
        logger.warn("Unknown developer name " + developerID.GetValue());
      }
    } else {
      logger.error("Failed to read developer name.");
    }
    return "";
  }
}
