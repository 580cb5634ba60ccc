/*
 * Authenticates the user from an attached dongle and the activation key that
 * MarxDongleWebLoginPreferencePage stores in the same secure storage node. authenticate checks
 * driver, device and developer ID, and may open that page modally to collect a key. It then
 * decrypts the key with an AES key cut from the dongle serial and accepts it only if the decrypted
 * serial matches. Success yields an account named from the decrypted validation; every failure
 * shows an error and returns null.
 */
package com.pritevex.dongle.marx.web.ui.provider;

import com.pritevex.dongle.marx.api.CryptoBox;
import com.pritevex.dongle.marx.web.Response;
import com.pritevex.dongle.marx.web.model.Validation;
import com.pritevex.dongle.marx.web.preferences.PreferenceSupplier;
import com.pritevex.dongle.marx.web.ui.preferences.MarxDongleWebLoginPreferencePage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.openchrom.auth.IAuthenticationProvider;
import net.openchrom.auth.IUserAccount;
import net.openchrom.auth.model.UserDetails;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.progress.core.InfoType;
import org.eclipse.chemclipse.progress.core.StatusLineLogger;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class MarxDongleWebAuthenticationProvider implements IAuthenticationProvider {

	@Inject
	@Named(IServiceConstants.ACTIVE_SHELL)
	Shell parentShell;
	private ISecurePreferences secureNode;
	/**
	 * Set once in the constructor: true only when no key was stored then, so authenticate opens
	 * the settings dialog before reading the key.
	 */
	private boolean openDialog;
	private String activationKey = "";
	private Validation validation;
	private static Logger logger = Logger.getLogger(MarxDongleWebAuthenticationProvider.class);

	public MarxDongleWebAuthenticationProvider() {

		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
		try {
			activationKey = secureNode.get("activationKey", "");
		} catch(StorageException e) {
			logger.warn(e);
		}
		openDialog = activationKey.isEmpty();
	}

	@Override
	public String getID() {

		return "MarxDongleWeb";
	}

	@Override
	public IUserAccount authenticate() throws RuntimeException {

		try {
			CryptoBox.startup();
		} catch(UnsatisfiedLinkError e) {
			notifyError("Failed to initialize MARX drivers.");
			return null;
		}
		if(CryptoBox.getNumberDevices() == 0) {
			notifyError("No MARX CRYPTO-BOX® detected.");
			return null;
		}
		// Only dongles whose developer ID equals one of these two fixed values are accepted.
		if(CryptoBox.getDeveloperID() != 65629 && CryptoBox.getDeveloperID() != 66783) {
			notifyError("Not an approved dongle developer.");
			return null;
		}
		if(openDialog) {
			openAuthenticationSettings(parentShell);
		}
		// Read again instead of reusing the constructor's value, because the dialog above may just
		// have stored a new key.
		try {
			activationKey = secureNode.get("activationKey", "");
		} catch(StorageException e) {
			logger.warn(e);
			notifyError("Failed to retrieve activation key.");
			return null;
		}
		if(activationKey.isEmpty()) {
			notifyError("Missing activation key.");
			return null;
		}
		byte[] encryptedData = Base64.getDecoder().decode(activationKey);
		// Same derivation as the preference page's checkSerialNumber: the first 32 serial
		// characters become the AES key.
		SecretKey secretKey = new SecretKeySpec(CryptoBox.getSerialNumber().substring(0, 32).getBytes(), "AES");
		validation = Response.GetValidation(encryptedData, secretKey);
		if(validation.getSerialNumber().equals(CryptoBox.getSerialNumber())) {
			return getUserDetails();
		}
		notifyError("Serial number does not match activation key.");
		// null is still returned; pressing OK with a valid key on the reopened page starts a fresh
		// authentication job through its performOk.
		openAuthenticationSettings(parentShell);
		return null;
	}

	private IUserAccount getUserDetails() {

		UserDetails details = new UserDetails();
		details.setName(validation.getUserName());
		details.setEmail("");
		// Email is empty and the ID is 0 because the validation supplies only a user name.
		details.setId(0);
		return buildOpenChromUserAccount(details);
	}

	private void notifyError(String message) {

		StatusLineLogger.setInfo(InfoType.ERROR_MESSAGE, message);
		// syncExec lets this be called from a job thread and blocks it until the error dialog is
		// dismissed.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				MessageDialog.openError(parentShell, "Authentication", message);
			}
		});
	}

	private IUserAccount buildOpenChromUserAccount(UserDetails details) {

		return new IUserAccount() {

			// Per-account flag; logout only sets it, and nothing resets it.
			private boolean loggedOut;

			@Override
			public boolean isLoggedIn() {

				return !loggedOut;
			}

			@Override
			public int getUserId() {

				return details.getId();
			}

			@Override
			public IAuthenticationProvider getProvider() {

				return MarxDongleWebAuthenticationProvider.this;
			}

			@Override
			public String getFullName() {

				// Reads the provider's validation field at call time, so a later authenticate call
				// on the same provider, successful or not, changes this name.
				return validation.getUserName();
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

		// Runs on the UI thread and blocks the caller until the dialog closes, so authenticate
		// then reads whatever key was saved.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				PreferenceManager preferenceManager = new PreferenceManager();
				IPreferencePage marxWebLoginPreferencePage = new MarxDongleWebLoginPreferencePage();
				marxWebLoginPreferencePage.setTitle("Web Dongle Authentication");
				// A one-page dialog around a fresh page instance; OK there runs its performOk,
				// which may start another login job.
				preferenceManager.addToRoot(new PreferenceNode("1", marxWebLoginPreferencePage));
				PreferenceDialog preferenceDialog = new PreferenceDialog(shell, preferenceManager);
				preferenceDialog.create();
				preferenceDialog.open();
			}
		});
	}
}
