/*
 * Edits an integer in one of four radixes chosen from a combo placed next to the text widget.
 * Whenever the typed text parses, the stored value is decimal: the modify listener converts typed
 * text from the current radix to base 10 before setValue, and refresh converts the decimal value
 * back to the current radix for display. The combo refuses a radix switch while the typed text
 * does not parse in the current radix. Numbers go through BigInteger, so their size is unbounded.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;
import com.calveria.swt.validators.IValueValidator;
import com.calveria.swt.validators.ValidationMessage;

import java.math.BigInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextWithRadixChooserField extends TextField
{
	public TextWithRadixChooserField(String label, String text, IValueValidator<String> validator)
	{
		super(label, text, validator);
	}

	public TextWithRadixChooserField(String label, String text)
	{
		super(label, text);
	}

	public TextWithRadixChooserField(String label)
	{
		super(label);
	}

	/**
	 * These two arrays are parallel: radixLabels[i] names radixValues[i], and radixIndex maps a
	 * radix to that shared index.
	 */
	public final int[] radixValues = { 16, 10, 8, 2 };
	public final String[] radixLabels = { "hex", "dec", "oct", "bin" };

	/**
	 * A value of -1, or any radix not listed in radixValues, is replaced by defaultRadix when the
	 * widgets are created.
	 */
	protected int currentRadix = -1;
	protected int defaultRadix = 10;
	protected CCombo radixChooserWidget;

	public int getCurrentRadix()
	{
		return currentRadix;
	}

	public void setCurrentRadix(int currentRadix)
	{
		this.currentRadix = currentRadix;
	}

	public void setDefaultRadix(int defaultRadix)
	{
		// This value is used only when currentRadix is not a listed radix at widget creation.
		this.defaultRadix = defaultRadix;
	}

	/**
	 * A linear search: for example, 8 gives index 2, and an unlisted radix such as 7 gives -1.
	 */
	protected int radixIndex(int radix)
	{
		for (int i = 0; i < radixValues.length; i++)
			if (radix == radixValues[i])
				return i;
		return -1;
	}

	@Override
	public void createWidgets(Composite composite)
	{
		// This must run before createRadixChooser, because the combo's initial selection is the
		// index of currentRadix.
		initCurrentRadix();

		createLabel(composite, label + labelSuffix);
		Composite comp = new Composite(composite, SWT.NONE);
		GridData compData =
			new GridData(GridData.FILL, GridData.FILL, true, false, hasToolBar() ? 1 : 2, 1);
		comp.setLayoutData(compData);
		GridLayout compLayout = new GridLayout(2, false);
		compLayout.marginWidth = 0;
		compLayout.marginLeft = 1;
		compLayout.marginHeight = 0;
		compLayout.marginTop = 2;
		compLayout.marginBottom = 2;
		comp.setLayout(compLayout);

		int style = multiLine ? SWT.MULTI : SWT.SINGLE;
		if (password)
			style |= SWT.PASSWORD;
		if (readOnly)
			style |= SWT.READ_ONLY;
		style |= SWT.BORDER;
		textWidget = new Text(comp, style);

		GridData textData = new GridData(GridData.FILL, GridData.FILL, true, grabVerticalSpace());
		if (numLines < 0)
			numLines = multiLine ? 3 : 1;
		textData.heightHint = numLines * textWidget.getLineHeight();
		textWidget.setLayoutData(textData);
		textWidget.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					String editedText = textWidget.getText();
					// For example, in hex, typing "ff" stores "255". Text that does not parse,
					// such as "fg", is stored unchanged.
					editedText = TextWithRadixChooserField.convert(editedText, getCurrentRadix(), 10);
					setValue(TextWithRadixChooserField.this.optional && "".equals(editedText) ? null : editedText);
				}
			});

		createRadixChooser(comp);
		GridData radixData = new GridData(GridData.FILL, GridData.BEGINNING, false, false);
		radixChooserWidget.setLayoutData(radixData);

		createToolBar(composite);
		createPopUpMenu(textWidget);
	}

	protected void initCurrentRadix()
	{
		if (radixIndex(currentRadix) != -1)
			return;
		currentRadix = defaultRadix;
	}

	protected void createRadixChooser(Composite composite)
	{
		radixChooserWidget = new CCombo(composite, SWT.READ_ONLY);
		radixChooserWidget.setItems(radixLabels);
		radixChooserWidget.select(radixIndex(currentRadix));
		radixChooserWidget.setToolTipText("Defines the display/edit\nnumeration radix");
		SelectionListener listener = new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// If the text does not parse in the old radix, the combo reverts to it, so the
					// text is never read in a radix it was not typed in.
					if (validateTypedText() != null)
						radixChooserWidget.select(radixIndex(currentRadix));
					else
					{
						// For example, with value "255" and binary chosen, refresh(false) then
						// displays "11111111".
						currentRadix = radixValues[radixChooserWidget.getSelectionIndex()];
						refresh(false);
					}
				}
			};
		radixChooserWidget.addSelectionListener(listener);
	}

	@Override
	public void refresh(boolean unused)
	{
		if (textWidget == null)
			return;
		String editedText = value == null ? "" : value;
		editedText = convert(editedText, 10, getCurrentRadix());
		// The comparison ignores case because convert returns uppercase text, so typed "ff" is not
		// rewritten to "FF" on every refresh.
		if (!textWidget.getText().equalsIgnoreCase(editedText))
			textWidget.setText(editedText);
		if (textWidget.isEnabled() != enabled)
			textWidget.setEnabled(enabled);
		if (radixChooserWidget.isEnabled() != enabled)
			radixChooserWidget.setEnabled(enabled);
	}

	public static String convert(String text, int fromRadix, int toRadix)
	{
		// Null and empty text are returned as they are, since BigInteger would reject them.
		if ((text == null) || (text.length() == 0))
			return text;
		try
		{
			// For example, convert("255", 10, 16) gives "FF". Only hex letters are affected by the
			// uppercasing.
			return new BigInteger(text, fromRadix).toString(toRadix).toUpperCase();
		}
		catch (NumberFormatException e)
		{
			// the value was already invalid: leave this field invalid
			return text;
		}
	}

	@Override
	public IMessageProvider computeValidation()
	{
		// A disabled field never reports an error.
		if (!isEnabled())
			return null;
		// The radix parse is checked first; the inherited validator is consulted only when the
		// text parses.
		IMessageProvider m = validateTypedText();
		if (m != null)
			return m;
		return super.computeValidation();
	}

	protected IMessageProvider validateTypedText()
	{
		String text = textWidget.getText();
		// Empty text passes only when the field is optional; otherwise BigInteger rejects it and
		// the error below is reported.
		if (optional && ((text == null) || (text.length() == 0)))
			return null;
		try
		{
			new BigInteger(text, getCurrentRadix());
			return null;
		}
		catch (NumberFormatException e)
		{
			// For example, bad hex input gives "Incorrect hex. number format".
			return new ValidationMessage("Incorrect " + radixLabels[radixIndex(currentRadix)]
				+ ". number format");
		}
	}
}
