/*
 * Authenticates a user by the presence of an attached dongle whose developer ID equals a fixed
 * value, and builds the account from the dongle label. authenticate and isValid both start
 * CryptoBox first. Both treat a missing binding class or native library as failure. When a dongle
 * with another developer ID is found, authenticate opens the dongle preference page in a dialog on
 * the UI thread, then returns null.
 */
package com.pritevex.dongle.marx.ui.provider;

import com.pritevex.dongle.marx.api.CryptoBox;
import com.pritevex.dongle.marx.ui.preferences.MarxDonglePreferencePage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import net.openchrom.auth.IAuthenticationProvider;
import net.openchrom.auth.IUserAccount;
import net.openchrom.auth.model.UserDetails;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MarxDongleAuthenticationProvider implements IAuthenticationProvider {

  /**
   * Set by injection and used as the parent of the settings dialog.
   */
  @Inject
  @Named(value = IServiceConstants.ACTIVE_SHELL)
  Shell parentShell;
  private static Logger logger = Logger.getLogger(MarxDongleAuthenticationProvider.class);

  @Override
  public String getID() {

    return "MarxDongle";
  }

  @Override
  public IUserAccount authenticate() {

    try {
      CryptoBox.startup();
    } catch(NoClassDefFoundError | UnsatisfiedLinkError e) {
      logger.error("Failed to initialize MARX drivers.", e);
      return null;
    }
    if(CryptoBox.getNumberDevices() == 0) {
      logger.warn("No MARX CRYPTO-BOX\u00ae detected.");
      return null;
    }
    // Reached only after at least one device is found, so the developer ID is read from an
    // attached box.
    if(CryptoBox.getDeveloperID() != 66783) {
      logger.warn("Not an Example Vendor issued dongle.");
      openAuthenticationSettings(parentShell);
      return null;
    }
    return getUserDetails();
  }

  @Override
  public boolean isValid() {

    try {
      CryptoBox.startup();
    } catch(NoClassDefFoundError | UnsatisfiedLinkError e) {
      logger.error("Failed to initialize MARX drivers.", e);
      return false;
    }
    // The && short-circuits, so getDeveloperID is called only when a device is present.
    if(CryptoBox.getNumberDevices() > 0 && CryptoBox.getDeveloperID() == 66783) {
      return true;
    } else {
      return false;
    }
  }

  private IUserAccount getUserDetails() {

    UserDetails userDetails = new UserDetails();
    userDetails.setName(CryptoBox.getLabel());
    userDetails.setEmail("");
    // Fixed id 0 and an empty email. The account's getUserId returns this id.
    userDetails.setId(0);
    return buildOpenChromUserAccount(userDetails);
  }

  private IUserAccount buildOpenChromUserAccount(UserDetails userDetails) {

    return new IUserAccount() {

      // Starts false, so a new account reports logged in until logout is called. Nothing resets it
      // on this instance.
      private boolean loggedOut;

      @Override
      public boolean isLoggedIn() {

        return !loggedOut;
      }

      @Override
      public int getUserId() {

        return userDetails.getId();
      }

      @Override
      public IAuthenticationProvider getProvider() {

        return MarxDongleAuthenticationProvider.this;
      }

      @Override
      public String getFullName() {

        // Reads the label from CryptoBox on each call rather than from userDetails, so it reflects
        // the currently attached dongle.
        return CryptoBox.getLabel();
      }

      @Override
      public String getEmail() {

        return "";
      }

      @Override
      public String getClientSecret() {

        return null;
      }

      @Override
      public void logout() {

        loggedOut = true;
      }
    };
  }

  private void openAuthenticationSettings(Shell shell) {

    // syncExec runs the dialog on the UI thread and blocks the calling thread meanwhile. Because
    // PreferenceDialog.open blocks by default, authenticate returns only after the dialog closes.
    Display.getDefault().syncExec(new Runnable() {

      @Override
      public void run() {

        PreferenceManager pm = new PreferenceManager();
        MarxDonglePreferencePage marxDonglePreferencePage = new MarxDonglePreferencePage();
        // Passing null works here because init ignores the workbench. It still sets the preference
        // store and the image descriptor that createContents needs.
        marxDonglePreferencePage.init(null);
        marxDonglePreferencePage.setTitle("Dongle Authentication");
        PreferenceNode node = new PreferenceNode("1", marxDonglePreferencePage);
        pm.addToRoot(node);
        PreferenceDialog dlg = new PreferenceDialog(shell, pm);
        dlg.create();
        dlg.open();
      }
    });
  }
}
