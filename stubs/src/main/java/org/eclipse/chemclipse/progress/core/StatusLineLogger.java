/*
 * Replacement for the ChemClipse platform's status line, which no registry serves: with no workbench status line
 * here, the message is logged.
 */
package org.eclipse.chemclipse.progress.core;

import org.eclipse.chemclipse.logging.core.Logger;

public class StatusLineLogger {

	private static final Logger logger = Logger.getLogger(StatusLineLogger.class);

	public static void setInfo(InfoType infoType, String message) {

		// Every info type is logged at error level, not shown in a status line.
		logger.error(infoType + ": " + message);
	}
}
