package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link MultiTabCompositeField} provides a field composed of several {@link IField}s
 * each displayed in its own tab.
 * 
 */
public class MultiTabCompositeField extends CompositeField
{
	/** A reference to the selected tab */
	protected IField selectedPage;

	/** The underlying tab folder */
	protected CTabFolder tabFolder;

	/**
	 * Creates a new {@link MultiTabCompositeField} with the specified parameters.
	 * 
	 * @param label The label for this field
	 */
	public MultiTabCompositeField(String label)
	{
		super(label);
	}

	/**
	 * Creates a new {@link MultiTabCompositeField} with the specified parameters.
	 * 
	 * @param label The label for this field
	 * @param fields The sub-fields of this composite
	 */
	public MultiTabCompositeField(String label, IField... fields)
	{
		super(label, fields);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createWidgets(Composite composite)
	{
		// Each page gets a fresh four-column composite inside the folder, and the folder itself
		// spans four columns of the parent grid.
		tabFolder = new CTabFolder(composite, SWT.TOP | SWT.FLAT);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, grabVerticalSpace(), 4, 1));
		tabFolder.setSimple(false);
		tabFolder.setBorderVisible(true);
		tabFolder.setSelectionBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		tabFolder.setSelectionForeground(composite.getDisplay().getSystemColor(SWT.COLOR_TITLE_FOREGROUND));
		tabFolder.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The tab index maps directly to the position in fields, because tabs are
					// created in the same order as the fields list.
					IField newSelectedPage = fields.get(tabFolder.getSelectionIndex());
					IField oldSelectedPage = selectedPage;
					selectedPage = newSelectedPage;
					// Listeners are told of the change after selectedPage is updated, so a
					// listener that calls getSelection sees the new page.
					propertyChanged("selection", oldSelectedPage, newSelectedPage);
				}
			});

		for (IField page : getFields())
		{
			CTabItem item = new CTabItem(tabFolder, SWT.NONE);
			item.setText(page.getLabel());

			Composite itemComposite = new Composite(tabFolder, SWT.NONE);
			GridLayout localLayout = new GridLayout(4, false);
			localLayout.marginWidth = 0;
			localLayout.horizontalSpacing = 0;
			itemComposite.setLayout(localLayout);

			item.setControl(itemComposite);
			page.createWidgets(itemComposite);
		}

		// Without an earlier setSelection, the first page is selected; an empty fields list makes
		// fields.get(0) throw.
		if (selectedPage == null)
			selectedPage = fields.get(0);
		tabFolder.setSelection(fields.indexOf(selectedPage));
	}

	/**
	 * Returns the selected page
	 * 
	 * @return the selected page, or <code>null</code> if no page has been selected yet.
	 */
	public IField getSelection()
	{
		return selectedPage;
	}

	/**
	 * Defines the selected page
	 * 
	 * @param newSelectedPage The selected page to set
	 */
	public void setSelection(IField newSelectedPage)
	{
		// Reselecting the current page does nothing and fires no event; a page that is not in
		// fields is ignored as well.
		if (selectedPage == newSelectedPage)
			return;
		final int i = fields.indexOf(newSelectedPage);
		if (i == -1)
			return;
		// Before createWidgets the selection is only stored, and createWidgets later applies it to
		// the folder.
		if (tabFolder != null)
			tabFolder.setSelection(i);
		final IField oldSelectedPage = selectedPage;
		selectedPage = newSelectedPage;
		propertyChanged("selection", oldSelectedPage, newSelectedPage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setActive()
	{
		// Activation is handed to the selected page only; with no selection nothing is activated
		// and false is returned.
		if (selectedPage == null)
			return false;
		return selectedPage.setActive();
	}
}
