/*
 * Stand-in for the host application's authentication plug-in (a sign-in service of the host, not rebuilt here): its
 * service asks the provider to authenticate and prints who logged in, or that the provider refused.
 */
package net.openchrom.auth;

public class Activator {

	private static final IAuthenticationService authenticationService = provider -> {
		IUserAccount account = provider.authenticate();
		if(account == null) {
			System.out.println(provider.getID() + ": authentication refused.");
		} else {
			System.out.println(provider.getID() + ": logged in as " + account.getFullName() + ".");
		}
	};

	public static IAuthenticationService getAuthenticationService() {

		return authenticationService;
	}
}
