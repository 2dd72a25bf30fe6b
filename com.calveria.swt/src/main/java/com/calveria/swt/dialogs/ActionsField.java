/*
 * Gives the field an action manager whose toolbar sets out the button-style actions as equal-width
 * grid columns, and places that toolbar in a composite spanning four grid columns.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.actions.Action;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Field that shows only a row of buttons, one per action having STYLE_BUTTON, laid out across the
 * full width.
 */
public class ActionsField extends Field {

	@Override
	protected FieldActionManager getActionManager() {
		// Created on first use and cached in actionManager, so later calls return the same
		// manager.
		if (actionManager == null) {
			actionManager = new FieldActionManager() {
				@Override
				public Composite createToolBar(Composite parent) {
					// Toolbar composite
					Composite toolbar = new Composite(parent, SWT.NONE);
					toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

					// The buttons are counted first because the grid's column count must be fixed
					// before they are added, giving each button its own equal-width column.
					int nbColumns = 0;
					for (Action action : getActions()) {
						if (action.hasStyle(Action.STYLE_BUTTON)) {
							nbColumns++;
						}
					}

					toolbar.setLayout(new GridLayout(nbColumns, true));

					for (Action action : getActions()) {
						if (action.hasStyle(Action.STYLE_BUTTON)) {
							createButton(action, toolbar);
						}
					}
					return toolbar;
				}
			};
		}
		return actionManager;
	}

	@Override
	public void createWidgets(Composite composite) {
		Composite actionsComposite = new Composite(composite, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Spans four columns so the buttons occupy the whole row of the enclosing four-column
		// grid.
		layoutData.horizontalSpan = 4;
		actionsComposite.setLayoutData(layoutData);
		actionsComposite.setLayout(new GridLayout(1, true));

		createToolBar(actionsComposite);
	}

}
