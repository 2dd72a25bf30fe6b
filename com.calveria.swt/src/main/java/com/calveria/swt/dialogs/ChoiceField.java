/*
 * Lets the user pick one value from valueRange in a read-only CCombo; when optional is set, a
 * trailing item labelled noneLabel stands for null. User picks map the combo index back to a
 * valueRange element and go through setValue, while refresh rebuilds the items and text from the
 * model each time. Validation runs the single-value validator when one is set.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;
import com.calveria.swt.validators.IValueValidator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ChoiceField<T> extends Field {

	protected T value;
	protected List<T> valueRange;
	
	protected boolean optional = false;
	/**
	 * Shown both as the extra item of an optional field and as the combo text whenever value is
	 * null.
	 */
	protected String noneLabel = "(None)";

	protected CCombo comboWidget;
	
	protected IValueValidator<T> validator = null;
	
	public ChoiceField(String label) {
		super(label);
	}
	
	public ChoiceField(String label, T value, List<T> valueRange) {
		super(label);
		this.value = value;
		this.valueRange = valueRange;
	}
	
	public ChoiceField(String label, T value, List<T> valueRange, IValueValidator<T> validator) {
		super(label);
		this.value = value;
		this.valueRange = valueRange;
		this.validator = validator;
	}

	public T getValue() {
		return value;
	}
	
	public void setValue(T value) {
		T oldValue = this.value;
		this.value = value;
		propertyChanged("value", oldValue, value);
	}
	
	public List<T> getValueRange() {
		return valueRange;
	}
	
	public void setValueRange(List<T> list) {
		List<T> oldList = valueRange;
		valueRange = list;
		propertyChanged("valueRange", oldList, valueRange);
	}
	
	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setNoneLabel(String noneLabel) {
		this.noneLabel = noneLabel;
	}
	
	public void setValidator(IValueValidator<T> validator) {
		this.validator = validator;
	}

	@Override
	public void createWidgets(Composite composite) {
		// With a null label no label cell is made, and the combo widens to cover it.
		if (label != null) {
			createLabel(composite, label + labelSuffix);
		}
		
		int style = SWT.BORDER | SWT.READ_ONLY;
		comboWidget = new CCombo(composite, style);
		comboWidget.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		// The combo starts at one column and widens into the cells of a missing toolbar and of a
		// missing label and its marker, so the row always fills the same columns.
		int horizontalSpan = 1;
		if (!hasToolBar()) {
			horizontalSpan++;
		}
		if (label == null) {
			horizontalSpan += 2;
		}
		// Example: a field with a label and a toolbar spans 1 column; one with neither spans 1 + 1
		// + 2 = 4.
		comboWidget.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, horizontalSpan, 1));
		comboWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				int i = comboWidget.getSelectionIndex();
				// Items follow valueRange order, and the optional none item sits at index
				// valueRange.size(); for range [a, b] the items are [a, b, (None)], so picking
				// index 2 sets null.
				T selection = i < valueRange.size() ? valueRange.get(i) : null;
				setValue(selection);
			}
		});
		
		// Up to ten items show in the drop-down before it scrolls.
		comboWidget.setVisibleItemCount(10);
		
		createToolBar(composite);
		createPopUpMenu(comboWidget);
	}
	
	@Override
	public void refresh(boolean isMain) {
		if (comboWidget == null) {
			return;
		}
		// The items are rebuilt on every refresh, so a range changed through setValueRange shows
		// up.
		comboWidget.setItems(computeValueRangeStrings());
		comboWidget.setText(value != null ? getText(value) : noneLabel);
		if (comboWidget.isEnabled() != enabled) {
			comboWidget.setEnabled(enabled);
		}
		// Only the main field takes the keyboard focus.
		if (isMain) {
			comboWidget.setFocus();
		}
	}
	
	@Override
	public IMessageProvider computeValidation() {
		if (validator == null) {
			return null;
		}
		
		// The validator is consulted regardless of the enabled flag.
		if (validator.isValid(value)) {
			return null;
		}
		
		return validator;
	}
	
	/**
	 * Overridable label for an element; the default uses toString and needs a non-null element.
	 */
	public String getText(T element) {
		return element.toString();
	}
	
	protected String[] computeValueRangeStrings() {
		// A null range yields an empty combo.
		if (valueRange == null) {
			return new String[] {};
		}
		// The array is one slot longer when optional so that noneLabel goes last, after every
		// range element.
		String[] valueRangeStrings = new String[valueRange.size() + (optional ? 1 : 0)];
		int i = 0;
		for (T each : valueRange) {
			valueRangeStrings[i++] = getText(each);
		}
		if (optional) {
			valueRangeStrings[i++] = noneLabel;
		}
		return valueRangeStrings;
	}
}
