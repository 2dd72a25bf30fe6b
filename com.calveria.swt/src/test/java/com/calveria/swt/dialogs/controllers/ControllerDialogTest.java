/*
 * Tests a compound field group controller in a FieldGroupControllerDialog, using a map as the
 * subject. NameController edits the map's "name" entry; DoneController adds a "done" check box and
 * nests NameController as a sub-controller. Setting the subject on the dialog hands it and the
 * action executer down to the sub-controller and refreshes the fields. Edits made while the dialog
 * is open then reach the map through updateModel, and the executer records each one as an
 * UpdateAction.
 */
package com.calveria.swt.dialogs.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calveria.swt.TestDiagrams;
import com.calveria.swt.TestDiagrams.RecordingExecuter;
import com.calveria.swt.dialogs.CheckBoxField;
import com.calveria.swt.dialogs.CompositeField;
import com.calveria.swt.dialogs.DialogDriver;
import com.calveria.swt.dialogs.FieldGroupControllerDialog;
import com.calveria.swt.dialogs.IField;
import com.calveria.swt.dialogs.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ControllerDialogTest {

	/** The subject: a map with a "name" and a "done" entry. */
	static class NameController extends FieldGroupController<Map<String, Object>> {
		TextField name = new TextField("Name");
		/**
		 * Shared, ordered log of refresh and update calls, used to check which controller ran
		 * when.
		 */
		List<String> calls;

		NameController(List<String> calls) {
			this.calls = calls;
		}

		@Override
		public CompositeField createFields() {
			return new CompositeField("Names", name);
		}

		@Override
		public void refreshFields() {
			calls.add("refresh name");
			// Copies the map's name into the text field.
			name.setValue((String) subject.get("name"));
		}

		@Override
		public boolean updateModel(IField field) {
			calls.add("update name");
			// Returns false for a field it does not own, so that the compound controller can
			// handle that field itself.
			if (field != name)
				return false;
			subject.put("name", name.getValue());
			return true;
		}
	}

	static class DoneController extends CompoundFieldGroupController<Map<String, Object>> {
		CheckBoxField done = new CheckBoxField("Done");
		NameController names;

		DoneController(List<String> calls) {
			// Declaring it a sub-controller is what passes the dialog's subject and executer on to
			// it.
			names = declareSubController(new NameController(calls));
		}

		@Override
		public CompositeField createFields() {
			return new CompositeField("All", names.createFields(), done);
		}

		@Override
		public void refreshFields() {
			// super refreshes the sub-controller, which logs the single "refresh name", and then
			// the check box is filled.
			super.refreshFields();
			done.setValue((Boolean) subject.get("done"));
		}

		@Override
		public boolean updateModel(IField field) {
			// The name controller gets the first try; any other field here is the done box, and
			// its value is written to the map.
			if (super.updateModel(field))
				return true;
			subject.put("done", done.getValue());
			return true;
		}
	}

	@Test
	void subjectFillsTheFieldsAndEachEditReachesTheModelThroughTheExecuter() {
		TestDiagrams.display();
		List<String> calls = new ArrayList<String>();
		Map<String, Object> subject = new java.util.HashMap<String, Object>(Map.of("name", "Ada", "done", false));
		DoneController controller = new DoneController(calls);
		RecordingExecuter executer = new RecordingExecuter();
		FieldGroupControllerDialog dialog = new FieldGroupControllerDialog(null, "Shell", "Title", "Message", controller);
		dialog.setActionExecuter(executer);
		dialog.setSubject(subject);
		assertSame(subject, controller.names.getSubject());
		assertSame(executer, controller.names.getActionExecuter());
		// Only one refresh has happened so far, on setSubject.
		assertEquals(List.of("refresh name"), calls, "sub controllers first");

		// Queued so that it runs once dialog.open below enters its event loop; it edits both
		// fields and presses the default button.
		TestDiagrams.display().asyncExec(() -> {
			DialogDriver.find(dialog.getShell(), Text.class).setText("Grace");
			controller.done.setValue(true);
			Button ok = (Button) dialog.getShell().getDefaultButton();
			ok.notifyListeners(SWT.Selection, new Event());
		});
		// 0 is the OK index, and both edits are now in the map.
		assertEquals(0, dialog.open());
		assertEquals(Map.of("name", "Grace", "done", true), subject);
		// Two UpdateAction runs, one per edit, match the two update calls, so opening the dialog
		// wrote nothing back.
		assertEquals(List.of("UpdateAction", "UpdateAction"), executer.labels, "opening wrote nothing back");
		assertEquals(List.of("refresh name", "update name", "update name"), calls);
	}
}
