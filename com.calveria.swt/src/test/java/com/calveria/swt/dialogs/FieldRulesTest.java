/*
 * Checks the value rules of dialog fields: optional empty text, numeric reads of text, radix
 * conversion of empty text, and how setting a list's value prunes its selections and checked
 * elements and in what order it reports the changes. Only the text field test opens a dialog,
 * since its values are typed into widgets.
 */
package com.calveria.swt.dialogs;

import static com.calveria.swt.dialogs.DialogDriver.open;
import static com.calveria.swt.dialogs.DialogDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldRulesTest {

	@Test
	void textFieldOptionalEmptyTextIsNullAndNumbersOfBadTextAreZero() {
		// Optional makes emptied text read as null rather than as an empty string.
		TextField optional = new TextField("Optional", "x");
		optional.setOptional(true);
		TextField number = new TextField("Number", "12");
		open(new CustomDialog(null, "Shell", "Title", "Message", optional, number), () -> {
			type(optional, "");
			assertNull(optional.getValue());
			assertEquals(12, number.getIntegerValue());
			// The integer read of "1.5" falls back to 0 while the double read gives 1.5; text that
			// is not a number gives 0.0.
			type(number, "1.5");
			assertEquals(0, number.getIntegerValue());
			assertEquals(1.5, number.getDoubleValue());
			type(number, "abc");
			assertEquals(0.0, number.getDoubleValue());
		});
	}

	@Test
	void radixConversionKeepsTextThatDoesNotParse() {
		assertEquals("", TextWithRadixChooserField.convert("", 10, 16));
	}

	@Test
	void settingTheValueOfAListPrunesSelectionsAndCheckedElements() {
		ListField<String> list = new ListField<String>("List", List.of("a", "b", "c"));
		list.setCheckable(true);
		list.setSelections(List.of("a", "c"));
		list.setCheckedElements(List.of("b", "c"));
		List<String> events = new ArrayList<String>();
		list.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		// Only c is kept, being in the new value. Selections, then checked elements, then value
		// fire, in that order.
		list.setValue(List.of("c", "d"));
		assertEquals(List.of("c"), list.getSelections());
		assertEquals(List.of("c"), list.getCheckedElements());
		assertEquals(List.of("selections", "checkedElements", "value"), events);

		// Once the list is not checkable, a null value empties the selections but leaves the
		// checked elements as they were.
		list.setCheckable(false);
		list.setValue(null);
		assertEquals(List.of(), list.getSelections());
		assertEquals(List.of("c"), list.getCheckedElements(), "kept while the list is not checkable");
	}
}
