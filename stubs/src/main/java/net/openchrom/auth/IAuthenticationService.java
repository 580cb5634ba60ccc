/*
 * Stand-in for the host application's authentication API (a sign-in service of the host, not rebuilt here).
 */
package net.openchrom.auth;

public interface IAuthenticationService {

	void performAuthentication(IAuthenticationProvider provider);
}
