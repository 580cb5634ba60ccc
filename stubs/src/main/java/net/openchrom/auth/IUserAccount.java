/*
 * Stand-in for the host application's authentication API (a sign-in service of the host, not rebuilt here).
 */
package net.openchrom.auth;

public interface IUserAccount {

	boolean isLoggedIn();

	int getUserId();

	IAuthenticationProvider getProvider();

	String getFullName();

	String getEmail();

	String getClientSecret();

	void logout();
}
