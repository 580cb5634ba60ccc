/*
 * Shows a preferences page with the attached dongle's serial number and an activation key field
 * whose value lives encrypted in the secure storage node named by PreferenceSupplier. Each key
 * release writes the trimmed text there and reruns checkState. checkState accepts a key only if it
 * is Base64 and, decrypted with an AES key cut from the serial number, names that same serial.
 * Pressing OK with a valid, non-empty key starts a background job that hands a new
 * MarxDongleWebAuthenticationProvider to the authentication service.
 */
package com.pritevex.dongle.marx.web.ui.preferences;

import com.pritevex.dongle.marx.api.CryptoBox;
import com.pritevex.dongle.marx.web.Response;
import com.pritevex.dongle.marx.web.model.Validation;
import com.pritevex.dongle.marx.web.preferences.PreferenceSupplier;
import com.pritevex.dongle.marx.web.ui.Activator;
import com.pritevex.dongle.marx.web.ui.provider.MarxDongleWebAuthenticationProvider;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.openchrom.auth.IAuthenticationProvider;
import net.openchrom.auth.IAuthenticationService;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.chemclipse.support.ui.preferences.fieldeditors.SpacerFieldEditor;
import org.eclipse.chemclipse.support.ui.workbench.DisplayUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MarxDongleWebLoginPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final Logger logger = Logger.getLogger(MarxDongleWebLoginPreferencePage.class);

	/**
	 * Secure storage node shared with MarxDongleWebAuthenticationProvider; both use its
	 * "activationKey" entry, not the page's preference store.
	 */
	private ISecurePreferences secureNode;

	public MarxDongleWebLoginPreferencePage() {

		super(GRID);
		setDescription("USB dongles registered online.");
		ISecurePreferences securePreferences = SecurePreferencesFactory.getDefault();
		secureNode = securePreferences.node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	@Override
	public void init(IWorkbench workbench) {

		try {
			CryptoBox.startup();
		} catch(UnsatisfiedLinkError e) {
			setErrorMessage("Failed to initialize MARX drivers.");
			logger.error(e);
		}
		if(CryptoBox.getNumberDevices() == 0) {
			setErrorMessage("No MARX CRYPTO-BOX® detected.");
		}
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	public void createFieldEditors() {

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// With no device counted, the field shows an empty string and the serial number is never
		// requested.
		String serialNumber = CryptoBox.getNumberDevices() > 0 ? CryptoBox.getSerialNumber() : "";
		createReadOnlyText("Serial Number", serialNumber);
		createSecureFieldEditor("Activation Key", "activationKey", "");
	}

	@Override
	public boolean performOk() {

		// The key was already written to secureNode on every key release, so it is read back from
		// there rather than from a field editor.
		super.performOk();
		String activationKey = "";
		try {
			activationKey = secureNode.get("activationKey", "");
		} catch(StorageException e) {
			logger.warn(e);
		}
		// checkState treats an empty key as valid, so it is excluded here to avoid a login without
		// a key; true is returned either way, so the dialog closes even when no login starts.
		if(isValid() && !activationKey.isEmpty()) {
			login();
		}
		return true;
	}

	private void createSecureFieldEditor(String description, String key, String def) {

		// parent
		Composite composite = new Composite(getFieldEditorParent(), SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setLayout(new GridLayout(1, false));
		// label
		Label label = new Label(composite, SWT.NONE);
		label.setText(description + ":");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// input
		Text text = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData textGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		textGridData.heightHint = text.getLineHeight() * 12;
		textGridData.widthHint = 600;
		text.setLayoutData(textGridData);
		try {
			text.setText(secureNode.get(key, def));
		} catch(StorageException e) {
			logger.error(e);
			text.setText("");
		}
		text.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {

				try {
					// Stored encrypted on every keystroke and trimmed, so pasted leading or
					// trailing whitespace doesn't upset the length test in checkBase64; checkState
					// then updates the valid flag and error text.
					secureNode.put(key, text.getText().trim(), true);
					checkState();
				} catch(StorageException e1) {
					logger.error(e1);
				}
			}
		});
	}

	private void createReadOnlyText(String description, String value) {

		// parent
		Composite composite = new Composite(getFieldEditorParent(), SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 1;
		composite.setLayoutData(gridData);
		composite.setLayout(new GridLayout(3, false));
		// label
		Label label = new Label(composite, SWT.NONE);
		label.setText(description + ":");
		// input
		Color grey = DisplayUtils.getDisplay().getSystemColor(SWT.COLOR_TEXT_DISABLED_BACKGROUND);
		Text readOnlyText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		readOnlyText.setText(value);
		readOnlyText.setBackground(grey);
		// link
		Link register = new Link(composite, SWT.LEFT);
		// The serial number goes into the registration link as the dongleId parameter, both in the
		// link markup and in the address opened in the system browser; with no device it is empty.
		String serialNumber = CryptoBox.getNumberDevices() > 0 ? CryptoBox.getSerialNumber() : "";
		register.setText("<a href=\"https://account.vendor.example/register-dongle?dongleId=" + serialNumber + "\">Register</a>");
		register.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		register.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {

				Program.launch("https://account.vendor.example/register-dongle?dongleId=" + serialNumber);
			}
		});
	}

	@Override
	protected void checkState() {

		// Starts valid, so an empty key or no attached device leaves the page valid with no error;
		// only a present key on a present device is checked.
		boolean valid = true;
		try {
			String activationKey = secureNode.get("activationKey", "");
			if(!activationKey.isEmpty() && CryptoBox.getNumberDevices() != 0) {
				// Base64 is tested first because checkSerialNumber decodes without catching
				// IllegalArgumentException.
				valid = checkBase64(activationKey);
				if(!valid) {
					setErrorMessage("Not a valid activation key.");
				} else if(CryptoBox.getSerialNumber().isEmpty()) {
					setErrorMessage("Dongle has no serial number.");
					valid = false;
				} else {
					valid = checkSerialNumber(activationKey);
					if(!valid) {
						setErrorMessage("Key does not match dongle serial number.");
					}
				}
			}
		} catch(StorageException e) {
			logger.error(e);
		}
		setValid(valid);
		// The error text is cleared only on success; on failure the message set above stays. A
		// StorageException leaves valid true.
		if(valid) {
			setErrorMessage(null);
		}
	}

	private boolean checkBase64(String activationKey) {

		// Padded Base64 always has a length divisible by four, so "abcde" (5) is rejected at once
		// while "abcd" goes on to the decoder, which rejects characters outside the alphabet.
		if(activationKey.length() % 4 != 0) {
			return false;
		}
		try {
			Base64.getDecoder().decode(activationKey);
			return true;
		} catch(IllegalArgumentException e) {
			return false;
		}
	}

	private boolean checkSerialNumber(String activationKey) {

		byte[] encryptedData = Base64.getDecoder().decode(activationKey);
		if(CryptoBox.getSerialNumber().isEmpty()) {
			return false;
		}
		// The AES key is the first 32 serial characters as bytes in the platform charset, so the
		// serial needs at least 32 characters; the decrypted validation must then name the full
		// serial.
		SecretKey secretKey = new SecretKeySpec(CryptoBox.getSerialNumber().substring(0, 32).getBytes(), "AES");
		Validation validation = Response.GetValidation(encryptedData, secretKey);
		return validation.getSerialNumber().equals(CryptoBox.getSerialNumber());
	}

	private void login() {

		IAuthenticationProvider provider = new MarxDongleWebAuthenticationProvider();
		// The job runs off the UI thread, so the provider's dialogs go through syncExec; the
		// provider is built after a non-empty key was seen, so its constructor sets openDialog
		// false.
		Job.create("Perform authentication", new ICoreRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {

				IAuthenticationService authenticationService = net.openchrom.auth.Activator.getAuthenticationService();
				authenticationService.performAuthentication(provider);
			}
		}).schedule();
	}
}
