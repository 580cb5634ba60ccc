/*
 * Replacement for the ChemClipse platform's status line message types, which no registry serves.
 */
package org.eclipse.chemclipse.progress.core;

public enum InfoType {
	ERROR_MESSAGE
}
