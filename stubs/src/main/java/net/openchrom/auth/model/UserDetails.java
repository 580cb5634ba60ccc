/*
 * Stand-in for the host application's user details (a sign-in service of the host, not rebuilt here).
 */
package net.openchrom.auth.model;

public class UserDetails {

	private String name;
	private String email;
	private int id;

	public void setName(String name) {

		this.name = name;
	}

	public void setEmail(String email) {

		this.email = email;
	}

	public int getId() {

		return id;
	}

	public void setId(int id) {

		this.id = id;
	}
}
