/*
 * Shows a list of values in a virtual SWT table, with optional multi-select, checkboxes, header
 * and columns. Refresh sets only the row count; the SetData callback fills each row on demand from
 * value, checkedElements and the getText and getImage hooks. User selection is mapped back to
 * elements and passed to setSelections. Toggling a checkbox updates checkedElements and fires a
 * change, and default selection runs the action manager's default action.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IValueValidator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ListField<T> extends AbstractListField<T> {

	protected Table listWidget;

	/**
	 * @param label
	 *            String
	 * @param value
	 *            List
	 * @param validator
	 *            IValueValidator
	 */
	public ListField(final String label, final List<T> value,
			final IValueValidator<List<T>> validator) {
		super(label, value, validator);
	}

	/**
	 * @param label
	 *            String
	 * @param value
	 *            List
	 */
	public ListField(final String label, final List<T> value) {
		super(label, value, null);
	}

	public ListField(final String label) {
		super(label, null, null);
	}

	@Override
	public void createWidgets(final Composite composite) {
		// A null label skips both the label and marker cells, which the column span below makes up
		// for.
		if (label != null)
			createLabel(composite, label + labelSuffix);

		int style = SWT.V_SCROLL | SWT.VIRTUAL;
		if (multiple)
			style |= SWT.MULTI;

		if (checkable)
			style |= SWT.CHECK; // FIXME SWT refactoring : CHECK ne marche pas
								// en VIRTUAL ??
		listWidget = new Table(composite, SWT.BORDER | style);
		if (headerVisible)
			listWidget.setHeaderVisible(true);
		for (Column col : columns) {
			TableColumn tableColumn = new TableColumn(listWidget, SWT.NONE);
			tableColumn.setText(col.title);
			tableColumn.setWidth(col.width);
		}
		// Example: with a label (label and marker take two columns) and no toolbar, the span is 2,
		// filling the four-column row. With no label and no toolbar, the span is 4.
		int colSpan = 1;
		if (label == null)
			colSpan += 2;
		// When there is a toolbar, its cell is the one left free; createToolBar runs after the
		// table, so the toolbar lands beside it.
		if (!hasToolBar())
			colSpan++;
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true,
				grabVerticalSpace(), colSpan, 1);
		// The height is numLines rows; for example 5 lines with a 20-pixel item height ask for 100
		// pixels.
		gridData.heightHint = numLines * listWidget.getItemHeight();
		listWidget.setLayoutData(gridData);
		listWidget.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(final SelectionEvent e) {
				getActionManager().executeDefaultAction();
			}

			public void widgetSelected(final SelectionEvent e) {
				int[] indices = listWidget.getSelectionIndices();
				List<T> list = new ArrayList<T>();
				// Indices outside value are dropped, so a selection never yields an element that
				// is not in the list.
				for (int index : indices)
					if ((index >= 0) && (index < value.size()))
						list.add(value.get(index));
				setSelections(list);
			}
		});
		// event.index is the row being shown; it stays within value because refresh sets the item
		// count to value.size().
		listWidget.addListener(SWT.SetData, new Listener() {
			public void handleEvent(final Event event) {
				// get the rowIndex And The Corresponding Row Object
				final T element = value.get(event.index);

				TableItem item = (TableItem) event.item;
				item.setChecked(checkedElements.contains(element));
				// How many columns Do we have
				final int colCount = listWidget.getColumnCount();
				// A table with no TableColumn still draws one column, so at least column 0 is
				// filled, using the one-argument getText and getImage.
				final int columnCount = (colCount == 0) ? 1 : colCount;

				// Set the Column Text
				for (int colIndex = 0; colIndex < columnCount; colIndex++) {
					item.setText(
							colIndex,
							(colIndex == 0) ? getText(element)
									: getText(colIndex, element));
					// Set the Column Image
					item.setImage(
							colIndex,
							(colIndex == 0) ? getImage(element)
									: getImage(colIndex, element));
				}
			}
		});
		if (checkable)
			listWidget.addListener(SWT.Selection, new Listener() {
				public void handleEvent(final Event event) {
					if (event.detail == SWT.CHECK) {
						// The copy is taken before toggling; passing one list as both old and new
						// would look equal to PropertyChangeSupport, and no event would fire.
						List<T> oldCheckedElements = new ArrayList<T>(
								checkedElements);
						int index = ((Table) event.widget).indexOf((TableItem) event.item);
						T element = value.get(index);
						if (checkedElements.contains(element))
							checkedElements.remove(element);
						else
							checkedElements.add(element);
						propertyChanged("checkedElements", oldCheckedElements,
								checkedElements);
					}
				}
			});
		// pour la ToolBar.
		createToolBar(composite);
		createPopUpMenu(listWidget);
	}

	@Override
	public void refresh(final boolean unused) {
		if (listWidget == null)
			return;
		// clearAll drops cached row contents so SetData renders every row again with the current
		// values.
		listWidget.clearAll();
		listWidget.setItemCount(value != null ? value.size() : 0);
		// The table selection is rebuilt from the selections list by looking up each element's
		// index in value.
		if (!selections.isEmpty()) {
			// The rows selected before are dropped first.
			listWidget.deselectAll();
			for (T each : selections) {
				listWidget.select(value.indexOf(each));
			}
		} else
			listWidget.deselectAll();
		// setEnabled is called only when the state differs from the enabled flag.
		if (listWidget.isEnabled() != enabled)
			listWidget.setEnabled(enabled);
	}

	/**
	 * Reports success even when the table has not been created yet.
	 */
	public boolean setActive() {
		if (listWidget != null)
			listWidget.setFocus();
		return true;
	}

}
