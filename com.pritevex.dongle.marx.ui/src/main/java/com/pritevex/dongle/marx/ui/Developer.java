package com.pritevex.dongle.marx.ui;

import com.marx.jcbios.CBIOSInteger;
import com.marx.jcbios.Jcbios;

import org.eclipse.chemclipse.logging.core.Logger;

public class Developer {

  private static final Logger logger = Logger.getLogger(Developer.class);

  /**
   * Returns an empty string when the read fails or the ID is not listed; the preference page shows
   * that blank as is.
   */
  public static String getName() {

    Jcbios cbios = com.pritevex.dongle.marx.Activator.getCBIOS();
    CBIOSInteger name = new CBIOSInteger();
    if(cbios.CBIOS_GetDeveloperIDI(1, name) == 0) {
      switch(name.GetValue()) {
      case 65629:
        return "Sample Instruments Inc.";
      case 66783:
        return "Example Vendor Corp.";
      default:
        logger.warn("Unknown developer name " + name.GetValue());
      }
    } else {
      logger.error("Failed to read developer name.");
    }
    return "";
  }
}
