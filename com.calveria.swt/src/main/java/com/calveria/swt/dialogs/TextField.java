/*
 * Holds a string value and edits it through an SWT Text widget that can be multi-line,
 * password-masked or read-only. The multiLine, password, readOnly and numLines settings are read
 * only inside createWidgets, so they take effect only when set before it runs. User edits go from
 * the modify listener into setValue, which fires a "value" property change, and refresh copies the
 * stored value back into the widget. The Integer and Double accessors parse and format that same
 * string, and computeValidation checks the widget text against the optional validator.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;
import com.calveria.swt.validators.IValueValidator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextField extends Field
{
	/**
	 * A null value is shown as empty text by refresh, and an optional field stores null when the
	 * user clears it.
	 */
	protected String value;
	protected boolean multiLine = false;
	protected boolean password = false;
	protected boolean optional = false;
	protected boolean readOnly = false;
	/**
	 * Negative means unset: createWidgets replaces it with 3 for multi-line or 1 otherwise, and
	 * that result is kept.
	 */
	protected int numLines = -1;
	protected Text textWidget;

	protected IValueValidator<String> validator = null;

	public TextField(String label)
	{
		super(label);
	}

	public TextField(String label, String text)
	{
		super(label);
		value = text;
	}

	public TextField(String label, String text, IValueValidator<String> validator)
	{
		super(label);
		value = text;
		this.validator = validator;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		String oldText = this.value;
		this.value = value;
		// Fires on every call, even when the new value equals the old one, including each call the
		// modify listener makes while the user types.
		propertyChanged("value", oldText, value);
	}

	public Integer getIntegerValue()
	{
		if (value == null)
			return null;
		try
		{
			// Text that does not parse, such as "12a", yields 0 rather than null; only a null
			// value gives null.
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void setIntegerValue(Integer integerValue)
	{
		// For example, 42 is stored as "42", and null clears the value.
		setValue((integerValue != null) ? Integer.toString(integerValue.intValue()) : null);
	}

	public Double getDoubleValue()
	{
		if (value == null)
			return null;
		try
		{
			return Double.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			// As with the integer form, unparseable text yields 0.0, and only a null value gives
			// null.
			return 0.0;
		}
	}

	public void setDoubleValue(Double doubleValue)
	{
		// Double.toString always writes a fractional part, so 2 is stored as "2.0".
		setValue((doubleValue != null) ? Double.toString(doubleValue.doubleValue()) : null);
	}

	public void setMultiLine(boolean multiLine)
	{
		this.multiLine = multiLine;
	}

	public void setPassword(boolean password)
	{
		this.password = password;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	public void setValidator(IValueValidator<String> validator)
	{
		this.validator = validator;
	}

	/**
	 * Set the number of lines used as height hint (3 for multi-line widgets and 1 otherwise as
	 * default).
	 * 
	 * @param numLines The number of lines
	 */
	public void setNumLines(int numLines)
	{
		this.numLines = numLines;
	}

	/**
	 * Define the readOnly property
	 * 
	 * @param readOnly The value to set
	 */
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public void createWidgets(Composite composite)
	{
		if (label != null)
		{
			createLabel(composite, label + labelSuffix);
		}

		int style = multiLine ? SWT.MULTI : SWT.SINGLE;
		if (password)
			style |= SWT.PASSWORD;
		if (readOnly)
			style |= SWT.READ_ONLY;
		style |= SWT.BORDER;
		textWidget = new Text(composite, style);

		// For example, with a label and no toolbar the span is 1+0+1 = 2, and with neither a label
		// nor a toolbar it is 1+2+1 = 4.
		int colSpan = 1 + (label == null ? 2 : 0) + (hasToolBar() ? 0 : 1);
		GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false, colSpan, 1);
		if (numLines < 0)
			numLines = multiLine ? 3 : 1;
		// For example, 3 lines with a line height of 15 px give a 45 px hint.
		gridData.heightHint = numLines * textWidget.getLineHeight();
		textWidget.setLayoutData(gridData);
		textWidget.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					String editedText = textWidget.getText();
					// Clearing an optional field stores null instead of "", so the field then
					// reads as having no value.
					setValue(TextField.this.optional && "".equals(editedText) ? null : editedText);
				}
			});

		createToolBar(composite);
		createPopUpMenu(textWidget);
	}

	@Override
	public void refresh(boolean isMain)
	{
		if (textWidget == null)
			return;
		String editedText = value == null ? "" : value;
		// The text is rewritten only when it differs, so a refresh caused by the widget's own edit
		// leaves the caret and the focus alone.
		if (!textWidget.getText().equals(editedText))
		{
			if (isMain)
				textWidget.setFocus();
			textWidget.setText(editedText);
			// The main field is focused with all text selected so typing replaces it, and the
			// selection is skipped when the field is read-only.
			if (isMain && !readOnly)
				textWidget.selectAll();
		}
		if (textWidget.isEnabled() != enabled)
			textWidget.setEnabled(enabled);
	}

	@Override
	public IMessageProvider computeValidation()
	{
		if (validator == null)
			return null;
		// Reads the widget rather than value, so createWidgets must have run. On failure the
		// validator itself serves as the message provider.
		final String text = textWidget.getText();
		if (validator.isValid(text))
			return null;
		return validator;
	}
}
