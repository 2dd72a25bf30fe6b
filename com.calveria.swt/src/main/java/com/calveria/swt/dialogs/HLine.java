/*
 * Adds a horizontal separator line that spans all four columns of the dialog grid, with a 16-pixel
 * height hint and no validation.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Une ligne horizontale.
 */
public class HLine extends Field {
	
	public HLine() {
		super();
	}
	
	public void createWidgets(Composite composite) {
		Label widget = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData(GridData.FILL,
			GridData.CENTER,
			false,
			false,
			4, 0);
		gridData.heightHint = 16;
		widget.setLayoutData(gridData);
	}
}
