/*
 * Stand-in for the host application's authentication API (a sign-in service of the host, not rebuilt here).
 */
package net.openchrom.auth;

public interface IAuthenticationProvider {

	String getID();

	/**
	 * Returns the logged in account, or null when the provider refuses.
	 */
	IUserAccount authenticate();

	/**
	 * A provider is usable unless it says otherwise.
	 */
	default boolean isValid() {

		return true;
	}
}
