/*
 * Lays its child fields out side by side in a SashForm with draggable dividers, each in its own
 * four-column container, or in a Group when isGroup is set. Column weights can be given before or
 * after the widgets exist: createFieldWidgets applies stored weights, and setWeights applies them
 * at once if the sash form is already built.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ColumnCompositeField extends CompositeField {

	private SashForm sashForm;
	
	private int[] weights;

	public ColumnCompositeField(IField... fields) {
		// Passes no label, so no group title is set.
		super(null, fields);
	}

	@Override
	protected void createFieldWidgets(Composite composite) {
		// Create the sash form
		sashForm = new SashForm(composite, SWT.SMOOTH);
		sashForm.setLayout(new FillLayout());
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, grabVerticalSpace(), 4, 1));

		// Create the containers
		for (IField field : fields) {
			Composite parent = null;
			if (isGroup()) {
				parent = new Group(sashForm, SWT.NONE);
			} else {
				parent = new Composite(sashForm, SWT.NONE);
			}

			// Zero margin width and horizontal spacing let each child's four-column grid reach its
			// pane's edges.
			GridLayout localLayout = new GridLayout(4, false);
			localLayout.marginWidth = 0;
			localLayout.horizontalSpacing = 0;
			parent.setLayout(localLayout);

			field.createWidgets(parent);
		}

		// Apply weigths
		if (weights != null) {
			// SashForm.setWeights throws IllegalArgumentException unless there is one weight per
			// child container, that is, one per field.
			sashForm.setWeights(weights);
		}
	}

	public int[] getWeights() {
		return weights;
	}

	public void setWeights(int... weights) {
		this.weights = weights;
		if (sashForm != null && weights != null) {
			sashForm.setWeights(weights);
		}
	}
}
