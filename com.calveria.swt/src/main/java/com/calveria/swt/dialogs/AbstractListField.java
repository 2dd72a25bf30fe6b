/*
 * Holds the model of a field that shows a list of elements: the value list, the current
 * selections, the checked elements, the column descriptions and display flags such as line count,
 * header, multi-selection and checkability. setValue keeps these consistent by pruning selections
 * and checked elements that are absent from the new list before it replaces the value. Each change
 * is reported through propertyChanged with its old and new state. The per-column text and image
 * hooks supply what each element shows, and validation runs the list validator only while the
 * field is enabled.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;
import com.calveria.swt.validators.IValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public abstract class AbstractListField<T> extends Field {

	/**
	 * Plain holder for a column's title and width, filled in by addColumn(String, int).
	 */
	public static class Column {
		public String title;
		public int width;
	}
	
	/**
	 * Starts as the shared immutable empty list, so selections are always replaced by
	 * setSelections or setSelection and never modified in place.
	 */
	protected List<T> selections = Collections.emptyList();
	/**
	 * Kept as a mutable ArrayList because setCheckedElement appends to it directly.
	 */
	protected List<T> checkedElements = new ArrayList<T>();
	protected List<T> value;
	protected int numLines = 3;
	protected boolean headerVisible = false;
	protected boolean checkable = false;
	/**
	 * Starts as the immutable empty list; addColumn swaps in an ArrayList on the first add.
	 */
	protected List<Column> columns = Collections.emptyList();
	protected boolean multiple = false;
	protected IValueValidator<List<T>> validator = null;

	public AbstractListField(String label, List<T> value, IValueValidator<List<T>> validator) {
		super(label);
		this.value = value;
		this.validator = validator;
	}
	
	public List<T> getSelections() {
		return selections;
	}
	
	public T getSelection() {
		return selections.isEmpty() ? null : selections.get(0);
	}
	
	/**
	 * The list is copied, so later edits to the caller's list do not reach selections; a null
	 * argument makes the ArrayList constructor throw NullPointerException.
	 */
	public void setSelections(List<T> value) {
		List<T> oldSelection = selections;
		selections = new ArrayList<T>(value);
		propertyChanged("selections", oldSelection, value);
	}
	
	/**
	 * Replaces the whole selection with an immutable one-element list and reports the old and new
	 * first elements under "selection".
	 */
	public void setSelection(T value) {
		T oldSelection = getSelection();
		selections = Collections.<T>singletonList(value);
		propertyChanged("selection", oldSelection, getSelection());
	}

	public List<T> getCheckedElements() {
		return checkedElements;
	}
	
	public void setCheckedElements(List<T> value) {
		// The snapshot is taken before replacing, so listeners receive the previous contents; a
		// null argument clears the checks to a new empty list.
		List<T> oldChecked = new ArrayList<T>(checkedElements);
		if (value == null)
			checkedElements = new ArrayList<T>();
		else
			checkedElements = new ArrayList<T>(value);
		propertyChanged("checkedElements", oldChecked, value);
	}
	
	public void setCheckedElement(T value) {
		if (value == null)
			return;
		// A copy is needed here because the list is then changed in place, and old and new would
		// otherwise be the same object; duplicates are appended as given.
		List<T> oldChecked = new ArrayList<T>(checkedElements);
		checkedElements.add(value);
		propertyChanged("checkedElements", oldChecked, checkedElements);
	}

	public List<T> getValue() {
		return value;
	}

	public void setValue(List<T> list) {
		if (list == null)
			list = Collections.emptyList();
		ArrayList<T> selectionCopy = new ArrayList<T>(selections);
		for (Iterator<T> iterator = selectionCopy.iterator(); iterator.hasNext();) {
			T selection = iterator.next();
			if (!list.contains(selection)) {
				iterator.remove();
			}
		}
		// Example: selections [a, b] and new list [b, c] leave the copy as [b]; the sizes differ,
		// so setSelections([b]) runs and reports it, while an unchanged size sends no selection
		// event.
		if (selections.size() != selectionCopy.size()) {
			setSelections(selectionCopy);
		}
		// Checked elements are pruned only while the field is checkable.
		if (isCheckable()) {
			ArrayList<T> checkedCopy = new ArrayList<T>(checkedElements);
			for (Iterator<T> iterator = checkedCopy.iterator(); iterator.hasNext();) {
				T checkedElement = iterator.next();
				if (!list.contains(checkedElement)) {
					iterator.remove();
				}
			}
			if (checkedElements.size() != checkedCopy.size()) {
				setCheckedElements(checkedCopy);
			}
		}

		List<T> oldList = this.value;
		this.value = new ArrayList<T>(list);
		propertyChanged("value", oldList, this.value);
	}

	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public void setHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;
	}

	public void addColumn(Column column) {
		if (columns.isEmpty())
			columns = new ArrayList<Column>();
		columns.add(column);
	}

	public Column addColumn(String title, int width) {
		Column column = new Column();
		column.title = title;
		column.width = width;
		addColumn(column);
		return column;
	}
	
	public void setValidator(IValueValidator<List<T>> validator) {
		this.validator = validator;
	}
	
	@Override
	public IMessageProvider computeValidation() {
		// A disabled field or one without a validator reports no message; when the value is
		// invalid, the validator itself serves as the message provider.
		if (!isEnabled() || validator == null) {
			return null;
		}

		if (!validator.isValid(value)) {
			return validator;
		}

		return null;
	}

	/**
	 * By default column 0 shows the element's toString and all other columns are empty, so the
	 * element must be non-null.
	 */
	public String getText(int colIndex, T element) {
		return colIndex == 0 ? element.toString() : "";
	}

	public Image getImage(int colIndex, T element) {
		return null;
	}

	/**
	 * The single-column forms delegate to column 0 of the overridable per-column methods.
	 */
	public String getText(T element) {
		return this.getText(0, element);
	}

	public Image getImage(T element) {
		return this.getImage(0, element);
	}
	
	@Override
	public boolean grabVerticalSpace() {
		return true;
	}
}
