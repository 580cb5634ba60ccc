/*
 * Turns the bytes of an activation key into a Validation by AES decryption and Gson parsing, and
 * logs and falls back to an empty Validation on any failure.
 */
package com.pritevex.dongle.marx.web;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pritevex.dongle.marx.web.model.Validation;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.eclipse.chemclipse.logging.core.Logger;

public class Response {

	private static final Logger logger = Logger.getLogger(Response.class);

	/**
	 * Decrypts an activation key, whose plain text is {"serialNumber": "...", "userName": "..."}. A key that does not
	 * decrypt with the given key or does not parse gives a Validation with empty fields, never null.
	 */
	public static Validation GetValidation(byte[] encryptedData, SecretKey key) {

		try {
			// Plain "AES" takes the provider's default mode and padding, which must match the side
			// that encrypts; the tests encrypt the same way.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			Validation validation = new Gson().fromJson(new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8), Validation.class);
			// Gson gives null for an empty or "null" plain text instead of throwing.
			if(validation != null) {
				return validation;
			}
			logger.warn("Empty activation key.");
		} catch(GeneralSecurityException | JsonParseException e) {
			logger.warn("Failed to read activation key: " + e);
		}
		return new Validation();
	}
}
