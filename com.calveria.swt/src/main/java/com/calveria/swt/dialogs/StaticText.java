package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class StaticText extends Field
{
	public StaticText(String text)
	{
		super(text);
	}

	@Override
	public void createWidgets(Composite composite)
	{
		Link widget = new Link(composite, SWT.NONE);
		// The link takes the parent's background so the text blends into the dialog.
		widget.setBackground(composite.getBackground());
		widget.setText(label);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, false, false, 4, 1);
		widget.setLayoutData(gridData);
		// Clicking an anchor in the label calls hyperlinkSelected with the anchor's href, so
		// subclasses override that method to react.
		widget.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent event)
				{
					StaticText.this.hyperlinkSelected(event.text);
				}
			});
	}

	/**
	 * Called when a hyperlink in the text is activated.
	 * 
	 * @param href The target of the activated hyperlink
	 */
	public void hyperlinkSelected(String href)
	{
		// do nothing by default
	}
}
