/*
 * Replacement for the ChemClipse platform's spacer, which no registry serves: an empty row in a field editor page.
 */
package org.eclipse.chemclipse.support.ui.preferences.fieldeditors;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SpacerFieldEditor extends FieldEditor {

	private Label spacer;

	public SpacerFieldEditor(Composite parent) {

		super("", "", parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {

		((GridData)spacer.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {

		spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numColumns, 1));
	}

	@Override
	protected void doLoad() {

	}

	@Override
	protected void doLoadDefault() {

	}

	@Override
	protected void doStore() {

	}

	@Override
	public int getNumberOfControls() {

		return 1;
	}
}
