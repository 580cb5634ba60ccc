/*
 * Replacement for the ChemClipse platform's display helper, which no registry serves.
 */
package org.eclipse.chemclipse.support.ui.workbench;

import org.eclipse.swt.widgets.Display;

public class DisplayUtils {

	public static Display getDisplay() {

		return Display.getDefault();
	}
}
