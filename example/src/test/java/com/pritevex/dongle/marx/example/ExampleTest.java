/*
 * Drives the example's pages and providers end to end: it types keys into the web login page,
 * reads the dongle page's labels, runs providers in jobs and restarts the runtime to check that
 * the activation key persisted. The runtime, display and box state are static and shared, so each
 * test sets the developer ID it relies on.
 */
package com.pritevex.dongle.marx.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.marx.jcbios.Jcbios;
import com.pritevex.dongle.marx.ui.provider.MarxDongleAuthenticationProvider;
import com.pritevex.dongle.marx.web.preferences.PreferenceSupplier;
import com.pritevex.dongle.marx.web.ui.provider.MarxDongleWebAuthenticationProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.openchrom.auth.IAuthenticationProvider;
import net.openchrom.auth.IUserAccount;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the example's runtime with its storage under a temporary home, against the box in
 * com.pritevex.dongle.marx/src/test/resources/test-box.properties. A dialog that shows while a job runs is closed, its labels noted.
 */
class ExampleTest {

	private static final String SERIAL = "170141183460469231731687303715884105770";
	/**
	 * Label texts of the shells shown during jobs, in the order they showed; authenticate clears
	 * it before each run.
	 */
	private static final List<String> dialogs = new ArrayList<>();
	private static Display display;
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception {

		// Pointing user.home at the temporary directory puts the password file, configuration and
		// secure storage there instead of in the real home.
		System.setProperty("user.home", home.toString());
		Example.startRuntime();
		display = Display.getDefault();
		display.addFilter(SWT.Show, event -> {
			// Only shells shown while a job runs are taken, so dialogs the tests open themselves
			// stay open; closing is posted for later so the shell finishes showing first.
			if(event.widget instanceof Shell shell && !Job.getJobManager().isIdle()) {
				dialogs.add(labels(shell));
				display.asyncExec(shell::close);
			}
		});
	}

	@Test
	void showsTheDonglePage() {

		Jcbios.simulateDeveloperID(1);
		String expires = DateTimeFormatter.ofPattern("d MMMM yyyy").format(LocalDate.now().plusDays(31));
		// Developer ID 1 leaves the developer name empty, and the box's 8191 bytes of RAM show as
		// 7 Kb.
		assertTrue(openPage("dongle").contains("Type: \nCBU\nModel: \nCrypToken XS\nFirmware: \n3.1\nSerial Number: \n" + SERIAL + "\nDeveloper: \n\nLabel: \nTest Box\nRAM: \n7 Kb\nLast Error: \nNo error.\nChromIdent license\nvalid until " + expires + "\nMCR-AR license\nunlimited\nUnknown license\ninvalid"));
		// With no box, both pages report it; the web login page carries the message already,
		// though its dialog is never opened.
		String box = System.clearProperty("cbios.box");
		try {
			assertTrue(openPage("dongle").contains("No MARX CRYPTO-BOX\u00ae detected."));
			assertEquals("No MARX CRYPTO-BOX\u00ae detected.", Example.createPreferenceDialog().getPreferenceManager().find("webDongleLogin").getPage().getErrorMessage());
		} finally {
			System.setProperty("cbios.box", box);
		}
	}

	@Test
	void keepsAndChecksTheActivationKey() throws Exception {

		Jcbios.simulateDeveloperID(65629);
		PreferenceDialog dialog = Example.createPreferenceDialog();
		dialog.setSelectedNode("webDongleLogin");
		dialog.setBlockOnOpen(false);
		dialog.open();
		IPreferencePage page = (IPreferencePage)dialog.getSelectedPage();
		Text keyField = (Text)controls(dialog.getShell()).stream().filter(control -> (control.getStyle() & SWT.MULTI) != 0 && control instanceof Text).findFirst().get();
		// Both bad inputs are refused with different messages, while an empty field is accepted
		// with none.
		assertEquals("Not a valid activation key.", type(keyField, "abc", page));
		assertEquals("Key does not match dongle serial number.", type(keyField, "abcd", page));
		assertNull(type(keyField, "", page));
		// A key made for the box's own serial clears the error and makes the page valid.
		String key = activationKey(SERIAL, "Jane Doe");
		assertNull(type(keyField, key, page));
		assertTrue(page.isValid());
		// System.out is captured because the authentication service reports the login by printing
		// it; finally puts it back.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The UI loop runs until all jobs end, so the work that performOk schedules is done
			// before the output is read.
			page.performOk();
			Example.runUntilJobsDone(display);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("MarxDongleWeb: logged in as Jane Doe."));
		dialog.close();
		// Shutting the runtime down and starting it again shows that the key reached disk and
		// reads back with the same password file.
		EclipseStarter.shutdown();
		Example.startRuntime();
		assertEquals(key, secureNode().get("activationKey", ""));
	}

	@Test
	void authenticatesWithTheDongle() throws Exception {

		MarxDongleAuthenticationProvider provider = new MarxDongleAuthenticationProvider();
		String box = System.clearProperty("cbios.box");
		try {
			// With no box the provider refuses without showing any dialog.
			assertNull(authenticate(provider));
			assertFalse(provider.isValid());
		} finally {
			System.setProperty("cbios.box", box);
		}
		assertTrue(dialogs.isEmpty());
		// Developer ID 1 is refused too, but only after a dialog with the box's details.
		Jcbios.simulateDeveloperID(1);
		assertNull(authenticate(provider));
		assertTrue(dialogs.get(0).contains("Label: \nTest Box"));
		assertFalse(provider.isValid());
		Jcbios.simulateDeveloperID(66783);
		// Developer ID 66783 is accepted, and the account takes its full name from the box label.
		IUserAccount account = authenticate(provider);
		assertEquals("Test Box", account.getFullName());
		assertTrue(account.isLoggedIn());
		account.logout();
		assertFalse(account.isLoggedIn());
		// In this sequence isValid is false after each refusal and true after the success, even
		// once the account has logged out.
		assertTrue(provider.isValid());
	}

	@Test
	void authenticatesWithTheActivationKey() throws Exception {

		Jcbios.simulateDeveloperID(66783);
		secureNode().put("activationKey", activationKey(SERIAL, "Jane Doe"), true);
		assertEquals("Jane Doe", authenticate(new MarxDongleWebAuthenticationProvider()).getFullName());
		// A key made for a serial with a different first digit is refused with a mismatch dialog.
		secureNode().put("activationKey", activationKey("2" + SERIAL.substring(1), "Jane Doe"), true);
		assertNull(authenticate(new MarxDongleWebAuthenticationProvider()));
		assertTrue(dialogs.get(0).contains("Serial number does not match activation key."));
		// With no key stored, two dialogs show: first the box details, then the missing-key
		// notice.
		secureNode().remove("activationKey");
		assertNull(authenticate(new MarxDongleWebAuthenticationProvider()));
		assertTrue(dialogs.get(0).contains("Serial Number:"));
		assertTrue(dialogs.get(1).contains("Missing activation key."));
	}

	private static String openPage(String node) {

		// Opened without blocking and outside a job, so the Show filter leaves it alone; its
		// labels are read, then it is closed.
		PreferenceDialog dialog = Example.createPreferenceDialog();
		dialog.setSelectedNode(node);
		dialog.setBlockOnOpen(false);
		dialog.open();
		String labels = labels(dialog.getShell());
		dialog.close();
		return labels;
	}

	private static String type(Text keyField, String key, IPreferencePage page) {

		// setText alone sends no key event, so KeyUp is sent by hand to make the page check the
		// field.
		keyField.setText(key);
		keyField.notifyListeners(SWT.KeyUp, new Event());
		return page.getErrorMessage();
	}

	/**
	 * Runs the provider in a job, as the web login page does, while the UI loop runs.
	 */
	private static IUserAccount authenticate(IAuthenticationProvider provider) throws InterruptedException {

		IUserAccount[] account = new IUserAccount[1];
		dialogs.clear();
		Job.create("Authenticate", monitor -> {
			account[0] = provider.authenticate();
		}).schedule();
		Example.runUntilJobsDone(display);
		return account[0];
	}

	private static String activationKey(String serial, String userName) throws Exception {

		Cipher cipher = Cipher.getInstance("AES");
		// Same scheme that Response expects: the serial's first 32 characters as the AES key, then
		// Base64 so the key travels as text.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(serial.substring(0, 32).getBytes(), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(("{\"serialNumber\": \"" + serial + "\", \"userName\": \"" + userName + "\"}").getBytes()));
	}

	private static ISecurePreferences secureNode() {

		return SecurePreferencesFactory.getDefault().node(PreferenceSupplier.INSTANCE().getPreferenceNode());
	}

	private static String labels(Shell shell) {

		return controls(shell).stream().filter(Label.class::isInstance).map(label -> ((Label)label).getText()).collect(Collectors.joining("\n"));
	}

	private static List<Control> controls(Control control) {

		List<Control> controls = new ArrayList<>(List.of(control));
		if(control instanceof Composite composite) {
			for(Control child : composite.getChildren()) {
				controls.addAll(controls(child));
			}
		}
		return controls;
	}
}
