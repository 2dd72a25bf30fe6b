/*
 * Edits a boolean value through a check button: a click writes the button state into value through
 * setValue, and refresh pushes value and the enabled flag back onto the widget once createWidgets
 * has built it.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckBoxField extends Field {
	
	protected boolean value;
	
	protected Button buttonWidget;

	public CheckBoxField(String label) {
		super(label);
	}
	
	public CheckBoxField(String label, boolean value) {
		super(label);
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
	
	public void setValue(boolean value) {
		boolean oldValue = this.value;
		this.value = value;
		propertyChanged("value", oldValue, value);
	}
	
	
	@Override
	public void createWidgets(Composite composite) {
		// The label cell gets empty text, and the field's label appears as the button's own text
		// instead.
		createLabel(composite, "");
		
		buttonWidget = new Button(composite, SWT.CHECK);
		buttonWidget.setText(label);
		// The button spans two columns without a toolbar and one with it, taking over the cell the
		// toolbar would use.
		buttonWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, hasToolBar() ? 1 : 2, 1));
		buttonWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				setValue(buttonWidget.getSelection());
			}
		});
		
		createToolBar(composite);
		createPopUpMenu(buttonWidget);
	}
	
	@Override
	public void refresh(boolean isMain) {
		// Nothing to update before createWidgets has run.
		if (buttonWidget == null) {
			return;
		}
		// The widget is only written when it differs from the model, which skips redundant
		// updates.
		if (buttonWidget.getSelection() != value) {
			buttonWidget.setSelection(value);
		}
		if (buttonWidget.isEnabled() != enabled) {
			buttonWidget.setEnabled(enabled);
		}
	}

}
