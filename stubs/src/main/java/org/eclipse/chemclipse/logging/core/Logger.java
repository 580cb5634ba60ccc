/*
 * Replacement for the ChemClipse platform's logger, which no registry serves: it hands on to java.util.logging,
 * which writes to the console.
 */
package org.eclipse.chemclipse.logging.core;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	private Logger(Class<?> clazz) {

		logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public static Logger getLogger(Class<?> clazz) {

		return new Logger(clazz);
	}

	/**
	 * Logs a message, or a Throwable with its stack trace.
	 */
	public void error(Object message) {

		log(Level.SEVERE, message);
	}

	public void error(String message, Throwable throwable) {

		logger.logp(Level.SEVERE, logger.getName(), null, message, throwable);
	}

	public void warn(Object message) {

		log(Level.WARNING, message);
	}

	private void log(Level level, Object message) {

		logger.logp(level, logger.getName(), null, String.valueOf(message), message instanceof Throwable throwable ? throwable : null);
	}
}
