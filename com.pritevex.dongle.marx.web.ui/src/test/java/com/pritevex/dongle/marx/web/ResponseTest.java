/*
 * Encrypts a known JSON plain text and checks that Response decrypts it with the right key and
 * yields empty fields with a wrong one.
 */
package com.pritevex.dongle.marx.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pritevex.dongle.marx.web.model.Validation;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ResponseTest {

	private static final String SERIAL = "170141183460469231731687303715884105770";

	@Test
	void decodesAnActivationKey() throws Exception {

		// The first 32 digits, as ASCII bytes, give a 32-byte, so 256-bit, AES key.
		SecretKeySpec key = new SecretKeySpec(SERIAL.substring(0, 32).getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] activationKey = cipher.doFinal(("{\"serialNumber\": \"" + SERIAL + "\", \"userName\": \"Jane Doe\"}").getBytes());
		Validation validation = Response.GetValidation(activationKey, key);
		assertEquals(SERIAL, validation.getSerialNumber());
		assertEquals("Jane Doe", validation.getUserName());
		// Characters 1 to 32 give a different key of the same length.
		validation = Response.GetValidation(activationKey, new SecretKeySpec(SERIAL.substring(1, 33).getBytes(), "AES"));
		assertEquals("", validation.getSerialNumber());
		assertEquals("", validation.getUserName());
	}
}
