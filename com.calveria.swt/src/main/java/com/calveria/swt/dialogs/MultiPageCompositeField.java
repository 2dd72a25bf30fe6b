/*
 * Shows one child field at a time through a StackLayout. Each page gets its own four-column
 * composite, built the first time it is shown and cached in childrenComposites. setSelection swaps
 * the top page and fires a selection change, and setActive and validate consult only the current
 * page.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class MultiPageCompositeField extends CompositeField {


	/**
	 * Keyed by page, so each page's widgets are created once and reused when it is shown again.
	 */
	protected final HashMap<IField, Composite> childrenComposites = new HashMap<IField, Composite>();
	
	protected IField topField;

	protected Composite stackComposite;

	protected StackLayout layout;

	/**
	 * @param label
	 *            String
	 */
	public MultiPageCompositeField(final String label) {
		super(label);
	}

	/**
	 * @param label
	 *            String
	 */
	public MultiPageCompositeField(final String label,
			final IField... fields) {
		super(label, fields);
	}

	@Override
	public void createWidgets(final Composite composite) {
		stackComposite = new Composite(composite, SWT.NONE);
		stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				grabVerticalSpace(), 4, 1));
		layout = new StackLayout();
		stackComposite.setLayout(layout);
		// A page selected before the widgets existed is built and shown here.
		if(topField != null){
			layout.topControl = getComposite(topField);
		}
	}

	public void setSelection(final IField page){
		IField oldPage = topField;
		topField = page;
		// Before createWidgets runs, only topField is recorded; the page is built later.
		if (layout != null) {
			layout.topControl = getComposite(page);
			stackComposite.layout();
		}
		propertyChanged("selection", oldPage, page);
	}

	/**
	 * Needs stackComposite, so it is called only after createWidgets, as both callers ensure.
	 */
	private Composite getComposite(final IField page){
		Composite child = childrenComposites.get(page);
		if (child == null) {
			child = new Composite(stackComposite, SWT.NONE);
			GridLayout localLayout = new GridLayout(4, false);
			localLayout.marginWidth = 0;
			localLayout.horizontalSpacing = 0;
			child.setLayout(localLayout);
			childrenComposites.put(page, child);
			page.createWidgets(child);
		}
		return child;
	}

	public IField getSelection() {
		return topField;
	}

	@Override
	public boolean setActive() {
		if(topField == null)
			return false;
		return topField.setActive();
	}
	
	@Override
	public IMessageProvider validate() {
		//NB : on pourrait aussi valider tous les fields.
		if(topField != null){
			return topField.validate();
		}
		// With no page selected the field counts as valid.
		return null;
	}

}
