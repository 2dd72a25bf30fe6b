/*
 * Shows a list of root elements in a lazily filled SWT virtual tree, with subclasses supplying
 * each element's children and parent. The SetData listener fills an item on demand and stores on
 * it both its element and its child list, so a deeper item can find its element by index in its
 * parent's list. refresh drops all item data, resets the root count, and restores the selection by
 * walking each selected element's parent chain down the item levels. Selection changes update the
 * field's selections, and on a checkable tree check toggles update checkedElements and fire
 * "checkedElements".
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public abstract class TreeField<T> extends AbstractListField<T>
{
	protected Tree treeWidget;

	/**
	 * This key holds the element an item shows, and CHILD_ELEMENTS_KEY holds that element's child
	 * list, which its child items index into.
	 */
	protected static final String ELEMENT_KEY = "ELEMENT";
	protected static final String CHILD_ELEMENTS_KEY = "CHILD_ELEMENTS";

	public TreeField(String label, List<T> value, IValueValidator<List<T>> validator)
	{
		super(label, value, validator);
	}

	public TreeField(String label, List<T> value)
	{
		super(label, value, null);
	}

	public TreeField(String label)
	{
		super(label, null, null);
	}

	/**
	 * Called to get the element's children.
	 * 
	 * @param element the model object representing the current element
	 * @return the children of the specified element
	 *         or <code>null</code> if the element has no children
	 */
	public abstract List<T> getChildren(T element);

	/**
	 * Called to get the given element's parent.
	 * 
	 * @param element the model object representing the child element
	 * @return the parent of the specified element
	 *         or <code>null</code> if the element has no parent or if the parent
	 *         is unknown
	 */
	public abstract T getParent(T element);

	@Override
	public void createWidgets(Composite composite)
	{
		if (label != null)
			createLabel(composite, label + labelSuffix);

		int style = SWT.VIRTUAL | SWT.V_SCROLL | SWT.BORDER;
		if (multiple)
			style |= SWT.MULTI;
		if (checkable)
			style |= SWT.CHECK;
		treeWidget = new Tree(composite, style);
		if (headerVisible)
			treeWidget.setHeaderVisible(true);

		for (Column col : columns)
		{
			TreeColumn treeColumn = new TreeColumn(treeWidget, SWT.NONE);
			treeColumn.setText(col.title);
			treeColumn.setWidth(col.width);
		}

		// For example, with a label and no toolbar the span is 0+1+1 = 2, and with neither a label
		// nor a toolbar it is 2+1+1 = 4.
		GridData gridData =
			new GridData(GridData.FILL, GridData.FILL, true, true, (label != null ? 0 : 2)
				+ 1
				+ (hasToolBar() ? 0 : 1), 1);
		// The height hint is numLines rows of the tree's item height.
		gridData.heightHint = numLines * treeWidget.getItemHeight();
		treeWidget.setLayoutData(gridData);

		treeWidget.addSelectionListener(new SelectionListener()
			{
				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{
					// A default selection, such as a double-click or Enter, runs the action
					// manager's default action.
					getActionManager().executeDefaultAction();
				}

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					TreeItem[] selectedItems = treeWidget.getSelection();
					List<T> list = new ArrayList<T>();
					for (TreeItem item : selectedItems)
					{
						@SuppressWarnings("unchecked")
						T element = (T) item.getData(ELEMENT_KEY);
						list.add(element);
					}
					setSelections(list);
				}
			});

		treeWidget.addListener(SWT.SetData, new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					// event.index is the item's position within its parent. A child item exists
					// only after its parent's SetData set the parent's item count, so the parent's
					// child list is already stored.
					TreeItem item = (TreeItem) event.item;
					TreeItem parentItem = item.getParentItem();
					T element;
					if (parentItem == null)
						element = value.get(event.index);
					else
					{
						@SuppressWarnings("unchecked")
						List<T> l = (List<T>) parentItem.getData(CHILD_ELEMENTS_KEY);
						element = l.get(event.index);
					}
					List<T> childElements = getChildren(element);
					// Null children are treated as an empty list, so the item gets 0 children and
					// shows as a leaf.
					if (childElements == null)
						childElements = Collections.emptyList();
					item.setData(ELEMENT_KEY, element);
					item.setData(CHILD_ELEMENTS_KEY, childElements);
					item.setItemCount(childElements.size());
					item.setChecked(checkedElements.contains(element));

					int columnCount = treeWidget.getColumnCount();
					// With no columns defined, column 0 still receives the text and image.
					if (columnCount == 0)
						columnCount = 1;
					for (int colIndex = 0; colIndex < columnCount; colIndex++)
					{
						item.setText(colIndex, (colIndex == 0) ? getText(element) : getText(colIndex,
							element));
						item.setImage(colIndex, (colIndex == 0) ? getImage(element) : getImage(
							colIndex,
							element));
					}
				}
			});
		if (checkable)
		{
			treeWidget.addListener(SWT.Selection, new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						// Plain selection clicks also arrive here; only check toggles, marked by
						// detail SWT.CHECK, are handled.
						if (event.detail != SWT.CHECK)
							return;
						// A copy is taken before the change, because the list is then changed in
						// place and passed as the new value.
						final ArrayList<T> oldCheckedElements = new ArrayList<T>(checkedElements);

						@SuppressWarnings("unchecked")
						T element = (T) event.item.getData(ELEMENT_KEY);
						if (checkedElements.contains(element))
							checkedElements.remove(element);
						else
							checkedElements.add(element);
						propertyChanged("checkedElements", oldCheckedElements, checkedElements);
					}
				});
		}

		createToolBar(composite);
		createPopUpMenu(treeWidget);
	}

	@Override
	public void refresh(boolean isMain)
	{
		if (treeWidget == null)
			return;

		// Clearing recursively drops all stored elements, so SetData refills every item from the
		// current value.
		treeWidget.clearAll(true);
		treeWidget.setItemCount(value != null ? value.size() : 0);
		updateTreeSelection();

		if (treeWidget.isEnabled() != enabled)
			treeWidget.setEnabled(enabled);
	}

	protected void updateTreeSelection()
	{
		treeWidget.deselectAll();
		List<TreeItem> selectedItems = new ArrayList<TreeItem>();
		for (T selected : getSelections())
		{
			// Prepending builds the path from the root down: for a selected C with parent B and
			// grandparent A, the path is [A, B, C].
			List<T> path = new ArrayList<T>();
			T current = selected;
			while (current != null)
			{
				path.add(0, current);
				current = getParent(current);
			}
			TreeItem[] currentItems = treeWidget.getItems();
			TreeItem item = null;
			for (T element : path)
			{
				item = getItem(currentItems, element);
				// If any level of the path is not found, the search stops and that selection is
				// skipped.
				if (item == null)
					break;
				currentItems = item.getItems();
			}
			if (item != null)
				selectedItems.add(item);
		}
		TreeItem[] selections = new TreeItem[selectedItems.size()];
		treeWidget.setSelection(selectedItems.toArray(selections));
		// The tree then scrolls so the restored selection is visible.
		treeWidget.showSelection();
	}

	protected TreeItem getItem(TreeItem[] items, T data)
	{
		if (items == null)
			return null;
		for (TreeItem item : items)
		{
			// makes the virtual tree populate the item's data
			item.getText();
			@SuppressWarnings("unchecked")
			T currData = (T) item.getData(ELEMENT_KEY);
			if (equals(currData, data))
				return item;
		}
		return null;
	}

	/**
	 * Subclasses can override this equality test, which getItem uses to match a path element to an
	 * item.
	 */
	protected boolean equals(T left, T right)
	{
		return left.equals(right);
	}
}
