/*
 * Starts an embedded Equinox runtime, then shows the dongle pages or runs both providers, and
 * pumps SWT events until every scheduled job has ended before shutting down. startRuntime must
 * come first, since the pages and providers use secure storage. runUntilJobsDone must run on the
 * thread that created the display.
 */
package com.pritevex.dongle.marx.example;

import com.pritevex.dongle.marx.ui.preferences.MarxDonglePreferencePage;
import com.pritevex.dongle.marx.ui.provider.MarxDongleAuthenticationProvider;
import com.pritevex.dongle.marx.web.ui.preferences.MarxDongleWebLoginPreferencePage;
import com.pritevex.dongle.marx.web.ui.provider.MarxDongleWebAuthenticationProvider;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.openchrom.auth.IAuthenticationProvider;
import net.openchrom.auth.IAuthenticationService;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.Preferences;

/**
 * Does the host application's part: starts the Equinox runtime that secure storage needs, then opens the two
 * preference pages in a Preferences dialog or, with the argument "authenticate", runs both authentication providers
 * through the host's authentication service.
 */
public class Example {

	public static void main(String[] args) throws Exception {

		startRuntime();
		// Display.getDefault makes the main thread the UI thread before any page or job needs it.
		Display display = Display.getDefault();
		if(args.length > 0 && args[0].equals("authenticate")) {
			authenticate();
		} else {
			createPreferenceDialog().open();
		}
		// Without this wait, main would shut down while a scheduled job or its dialogs are still
		// running.
		runUntilJobsDone(display);
		EclipseStarter.shutdown();
		display.dispose();
	}

	/**
	 * Starts Equinox with the bundles that secure storage needs; they share the classpath's classes. The storage, the
	 * password file that the first start creates and the runtime's configuration lie under ~/.dongle-example.
	 */
	public static void startRuntime() throws Exception {

		Path home = Path.of(System.getProperty("user.home"), ".dongle-example");
		Path password = home.resolve("password");
		// The password file is written only once, so later starts open the storage with the same
		// password and can still read what earlier runs kept.
		if(Files.notExists(password)) {
			Files.createDirectories(home);
			Files.writeString(password, UUID.randomUUID().toString());
		}
		// Each entry is "reference:" plus a location and an optional start part: "@2:start" starts
		// the bundle at start level 2, "@start" starts it at the default level, and an empty part
		// only installs it.
		String bundles = String.join(",", bundle(IProgressMonitor.class, "@2:start"), bundle(IExtensionRegistry.class, "@start"), bundle(IEclipsePreferences.class, "@start"), bundle(Preferences.class, ""), bundle(Job.class, ""), bundle(SecurePreferencesFactory.class, "@start"));
		// The framework class loader as parent, plus boot delegation of every package, makes
		// bundles take their classes from the classpath, so types seen inside and outside the
		// runtime are the same classes.
		EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles, "osgi.parentClassloader", "fwk", "org.osgi.framework.bootdelegation", "*", "osgi.configuration.area", home.resolve("configuration").toUri().toString()));
		EclipseStarter.startup(new String[]{"-eclipse.password", password.toString(), "-eclipse.keyring", home.resolve("secure_storage").toString()}, null);
	}

	/**
	 * The dialog with the nodes "Dongle" and "Web Dongle Login"; each page is initialized as the workbench does.
	 */
	public static PreferenceDialog createPreferenceDialog() {

		PreferenceManager preferenceManager = new PreferenceManager();
		preferenceManager.addToRoot(createNode("dongle", "Dongle", new MarxDonglePreferencePage()));
		preferenceManager.addToRoot(createNode("webDongleLogin", "Web Dongle Login", new MarxDongleWebLoginPreferencePage()));
		return new PreferenceDialog(null, preferenceManager);
	}

	/**
	 * Keeps the UI loop running until the scheduled jobs are done, so that their dialogs show.
	 */
	public static void runUntilJobsDone(Display display) throws InterruptedException {

		while(!Job.getJobManager().isIdle()) {
			// readAndDispatch returns false when no event is waiting; the short sleep keeps the
			// loop from spinning until the job manager is idle.
			if(!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	private static void authenticate() {

		IAuthenticationProvider[] providers = {new MarxDongleAuthenticationProvider(), new MarxDongleWebAuthenticationProvider()};
		for(IAuthenticationProvider provider : providers) {
			System.out.println(provider.getID() + ": isValid " + provider.isValid());
		}
		IAuthenticationService authenticationService = net.openchrom.auth.Activator.getAuthenticationService();
		// One job runs the providers one after another, off the UI thread, so main stays free to
		// dispatch the dialogs they show.
		Job.create("Perform authentication", monitor -> {
			for(IAuthenticationProvider provider : providers) {
				authenticationService.performAuthentication(provider);
			}
		}).schedule();
	}

	private static PreferenceNode createNode(String id, String label, IWorkbenchPreferencePage page) {

		page.init(null);
		page.setTitle(label);
		return new PreferenceNode(id, page);
	}

	private static String bundle(Class<?> type, String start) throws URISyntaxException {

		// Gives the jar or class folder that holds the type, for example
		// "reference:file:/lib/a.jar@start"; "reference:" makes Equinox use it in place.
		return "reference:" + type.getProtectionDomain().getCodeSource().getLocation().toURI() + start;
	}
}
