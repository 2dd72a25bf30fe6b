/*
 * Drives CustomDialog and several field types through DialogDriver. Each test builds fields, opens
 * a dialog on them and, inside the open dialog's event loop, sets widget state, fires events and
 * checks the message area, marker images, button enablement and field values. Marker images come
 * from the shared SwtResources instance and are compared by identity. The instance initializer
 * makes sure the display exists before that field is set, and release drops the instance after
 * each test.
 */
package com.calveria.swt.dialogs;

import static com.calveria.swt.TestDiagrams.display;
import static com.calveria.swt.dialogs.DialogDriver.button;
import static com.calveria.swt.dialogs.DialogDriver.find;
import static com.calveria.swt.dialogs.DialogDriver.open;
import static com.calveria.swt.dialogs.DialogDriver.select;
import static com.calveria.swt.dialogs.DialogDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.SwtResources;
import com.calveria.swt.TestDiagrams.RecordingExecuter;
import com.calveria.swt.actions.Action;
import com.calveria.swt.validators.RegexValidator;
import com.calveria.swt.validators.StringSizeValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CustomDialogTest {

	{
		display(); // the shared resources below are made on it, whichever test class runs first
	}

	/**
	 * Taken when each test instance is built and compared with assertSame, so the dialog must use
	 * the very images this shared instance hands out.
	 */
	SwtResources resources = SwtResources.getSharedInstance(SwtResources.class);

	@AfterEach
	void release() {
		// Pairs with the getSharedInstance call made by this test instance's field initializer.
		SwtResources.releaseSharedInstance(SwtResources.class);
	}

	/**
	 * Marker image for a validator message type; in these tests 3 goes with errors and 2 with
	 * warnings.
	 */
	private Image marker(int type) {
		return resources.getMarkerImage(type);
	}

	@Test
	void everyChangeRevalidatesAllFieldsAndTheWorstMessageShows() {
		display();
		// Name needs 1 to 5 characters at type 3, so its empty start is an error. Note must match
		// "ok" at type 2 and starts valid.
		TextField name = new TextField("Name", "", new StringSizeValidator(1, 5, 3));
		TextField note = new TextField("Note", "ok", new RegexValidator("ok", "Say ok", 2));
		CustomDialog dialog = new CustomDialog(null, "Shell", "Title", "Message", name, note);
		// The steps run inside the open dialog; open returns the index of the button that closed
		// it.
		int pressed = open(dialog, () -> {
			assertEquals("Shell", dialog.getShell().getText());
			// The empty name fails as soon as the dialog opens, giving its message, the error
			// marker on both the header and the field, and a disabled OK (button 0).
			assertEquals("Field is mandatory", dialog.messageText.getText());
			assertSame(marker(3), dialog.messageImage.getImage());
			assertSame(marker(3), name.errorLabelWidget.getImage());
			assertFalse(button(dialog, 0).getEnabled());

			// Once every field passes, the original message returns with no image and OK is
			// enabled again.
			type(name, "abc");
			assertEquals("Message", dialog.messageText.getText());
			assertNull(dialog.messageImage.getImage());
			assertTrue(button(dialog, 0).getEnabled());

			// A type-2 failure shows its message and the warning marker and sets the field's
			// tooltip to the message, but OK stays enabled.
			type(note, "no");
			assertEquals("Say ok", dialog.messageText.getText());
			assertSame(marker(2), note.errorLabelWidget.getImage());
			assertEquals("Say ok", note.errorLabelWidget.getToolTipText());
			assertTrue(button(dialog, 0).getEnabled(), "a warning leaves OK enabled");

			// With both fields failing, the type-3 message is shown over the type-2 one.
			type(name, "too long");
			assertEquals("At most 5 characters expected", dialog.messageText.getText(), "the error before the warning");
			type(name, "abc");
			select(button(dialog, 0));
		});
		assertEquals(0, pressed);
		// The field still reports the typed value after the dialog has closed.
		assertEquals("abc", name.getValue());
		// A dialog can be opened again. Closing the shell without a button gives 1, and so does a
		// dialog with no fields.
		assertEquals(1, open(dialog, () -> { }), "reopened and closed: the cancel index again");
		assertEquals(1, open(new CustomDialog(null, "Shell", "Title", "Message"), () -> { }), "closed: the cancel index");
	}

	@Test
	void radixFieldShowsTheChosenRadixAndKeepsBaseTen() {
		// Starts as "255" in base ten; chooser entry 0 shows it as "FF".
		TextWithRadixChooserField number = new TextWithRadixChooserField("Number", "255");
		open(new CustomDialog(null, "Shell", "Title", "Message", number), () -> {
			number.radixChooserWidget.select(0);
			select(number.radixChooserWidget);
			assertEquals("FF", number.textWidget.getText());
			// Typed text is read in the shown radix while getValue stays in base ten, so "10" in
			// hex reports "16".
			type(number, "10");
			assertEquals("16", number.getValue());
			// "1G" is invalid in hex, which gives a validation message and blocks the switch, so
			// the radix stays 16.
			type(number, "1G");
			assertEquals("Incorrect hex. number format", number.computeValidation().getMessage());
			number.radixChooserWidget.select(1);
			select(number.radixChooserWidget);
			assertEquals(16, number.getCurrentRadix(), "no switch while the text is wrong");
			// After the valid "A" (ten), entry 3 shows "1010", while the base-ten value stays
			// "10".
			type(number, "A");
			number.radixChooserWidget.select(3);
			select(number.radixChooserWidget);
			assertEquals("1010", number.textWidget.getText());
			assertEquals("10", number.getValue());
		});
	}

	@Test
	void listAndTreeFieldsShowValuesReportSelectionsAndChecksAndRunTheDefaultAction() {
		// Records the labels of the actions it is asked to run.
		RecordingExecuter executer = new RecordingExecuter();
		ListField<String> list = new ListField<String>("List", List.of("a", "b", "c"));
		// Turns on check boxes and adds an action styled for double-click, which the list's
		// default-selection event sends to the executer.
		list.setCheckable(true);
		list.addAction(new Action.Stub("Open", null, Action.STYLE_DOUBLE_CLICK));
		list.setActionExecuter(executer);
		// Fields with no label, used at the end to compare how they are laid out.
		ListField<String> bare = new ListField<String>(null, List.of("z"));
		ChoiceField<String> bareChoice = new ChoiceField<String>(null, "z", List.of("z"));
		List<String> roots = new ArrayList<String>(List.of("x", "y"));
		// Single-letter elements are roots with two children each (x1, x2, y1, y2); longer
		// elements are leaves whose parent is their first letter.
		TreeField<String> tree = new TreeField<String>("Tree", roots) {
			@Override
			public List<String> getChildren(String element) {
				return element.length() == 1 ? List.of(element + "1", element + "2") : null;
			}

			@Override
			public String getParent(String element) {
				return element.length() == 1 ? null : element.substring(0, 1);
			}
		};
		open(new CustomDialog(null, "Shell", "Title", "Message", list, bare, bareChoice, tree), () -> {
			Table table = list.listWidget;
			assertEquals("b", table.getItem(1).getText());
			// Selecting row 1 and firing Selection makes getSelections report [b].
			table.setSelection(1);
			select(table);
			assertEquals(List.of("b"), list.getSelections());
			// A Selection event with detail CHECK on row 2's item marks c as checked.
			Event check = new Event();
			check.detail = SWT.CHECK;
			check.item = table.getItem(2);
			table.notifyListeners(SWT.Selection, check);
			assertEquals(List.of("c"), list.getCheckedElements());
			// Default selection runs the double-click action through the executer.
			table.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals(List.of("Open"), executer.labels);

			Tree widget = tree.treeWidget;
			assertEquals("y", widget.getItem(1).getText());
			assertEquals("y2", widget.getItem(1).getItem(1).getText());
			// setSelections selects the y2 node under its root y in the tree.
			tree.setSelections(List.of("y2"));
			assertEquals("y2", widget.getSelection()[0].getText());
			// Removing y from the backing roots and refreshing drops it and its children, which
			// empties the selection.
			roots.remove("y");
			tree.refresh(false);
			assertEquals(0, widget.getSelectionCount(), "y2 went with y");

			// Gathers the CLabel children of the list's parent composite; equal x for the first
			// two is taken to mean that the unlabelled list and choice fill their rows.
			List<Control> labels = Arrays.stream(table.getParent().getChildren()).filter(c -> c instanceof CLabel).toList();
			assertEquals(labels.get(0).getBounds().x, labels.get(1).getBounds().x, "an unlabelled list and choice fill their rows");
		});
	}

	@Test
	void pagesTabsLinksChecksChoicesActionsAndFieldToolbars() {
		List<String> links = new ArrayList<String>();
		RecordingExecuter executer = new RecordingExecuter();
		// Both have a minimum of 1 and a maximum of -1. Bad starts empty and so fails as
		// mandatory; good starts with text.
		TextField bad = new TextField("Bad", "", new StringSizeValidator(1, -1, 3));
		TextField good = new TextField("Good", "fine", new StringSizeValidator(1, -1, 3));
		CompositeField page1 = new CompositeField("Page 1", bad);
		CompositeField page2 = new CompositeField("Page 2", good);
		// Page 2 is shown on opening, so bad's error is not reported until page 1 is selected.
		MultiPageCompositeField pages = new MultiPageCompositeField("Pages", page1, page2);
		pages.setSelection(page2);
		TextField tab1 = new TextField("One", "1");
		CheckBoxField tab2 = new CheckBoxField("Two");
		MultiTabCompositeField tabs = new MultiTabCompositeField("Tabs", new CompositeField("Tab 1", tab1), new CompositeField("Tab 2", tab2));
		ChoiceField<String> choice = new ChoiceField<String>("Choice", "b", List.of("a", "b"));
		// Optional adds a "(None)" entry after the two values; choosing it sets the value to null.
		choice.setOptional(true);
		// Records the href of each link clicked in the marked-up text.
		StaticText text = new StaticText("See <a href=\"doc\">the doc</a>") {
			@Override
			public void hyperlinkSelected(String href) {
				links.add(href);
			}
		};
		ActionsField actions = new ActionsField();
		actions.addAction(new Action.Stub("Run", null, Action.STYLE_BUTTON));
		actions.setActionExecuter(executer);
		TextField withTools = new TextField("Tools", "");
		// Clear is styled both as a button and as a popup menu item on the text widget.
		withTools.addAction(new Action.Stub("Clear", null, Action.STYLE_BUTTON | Action.STYLE_MENU_POPUP));
		withTools.setActionExecuter(executer);
		// Nests a column of the choice and the link text, a line, an action bar and the tooled
		// text field in one composite marked as a group.
		CompositeField group = new CompositeField("Group", new ColumnCompositeField(choice, text), new HLine(), actions, withTools);
		group.setGroup(true);
		CustomDialog dialog = new CustomDialog(null, "Shell", "Title", "Message", pages, tabs, group);
		open(dialog, () -> {
			assertEquals("Message", dialog.messageText.getText(), "only the shown page is validated");
			pages.setSelection(page1);
			assertEquals("Field is mandatory", dialog.messageText.getText());
			// The page layout's top control is the composite holding bad's text widget, so page 1
			// is in front.
			assertSame(bad.textWidget.getParent(), pages.layout.topControl);

			CTabFolder folder = tabs.tabFolder;
			assertEquals(2, folder.getItemCount());
			// Selecting the second tab and firing Selection makes it the field's selection.
			folder.setSelection(1);
			select(folder);
			assertSame(tabs.getFields().get(1), tabs.getSelection());
			tab2.buttonWidget.setSelection(true);
			select(tab2.buttonWidget);
			assertTrue(tab2.getValue());

			assertEquals("(None)", choice.comboWidget.getItem(2));
			choice.comboWidget.select(2);
			select(choice.comboWidget);
			assertNull(choice.getValue());

			// A Link selection event carries the href in its text field, and the StaticText
			// receives "doc".
			Event click = new Event();
			click.text = "doc";
			find(dialog.getShell(), Link.class).notifyListeners(SWT.Selection, click);
			assertEquals(List.of("doc"), links);

			// Presses the first Button under each action manager's toolbar, running Run and then
			// Clear. Showing the menu afterwards fills it with Clear without running anything.
			select(find(actions.getActionManager().toolBarComposite, Button.class));
			select(find(withTools.getActionManager().toolBarComposite, Button.class));
			Menu menu = withTools.textWidget.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			assertEquals("Clear", menu.getItem(0).getText());
			assertEquals(List.of("Run", "Clear"), executer.labels);
		});
	}
}
