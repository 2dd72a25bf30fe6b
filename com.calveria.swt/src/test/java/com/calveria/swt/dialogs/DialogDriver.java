package com.calveria.swt.dialogs;

import static com.calveria.swt.TestDiagrams.display;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/** Opens a dialog and drives it from its own event loop, as a user would. */
public class DialogDriver {

	interface Steps {
		void run() throws Exception;
	}

	/** Open the dialog, run the steps once it shows, and return what open returns. */
	static int open(CustomDialog dialog, Steps steps) {
		// One-element array because the lambda can capture only effectively final locals; the
		// steps store their failure here, and it is rethrown once open returns.
		Throwable[] failure = { null };
		// Queued before open, so the steps run inside the dialog's own event loop once it shows.
		display().asyncExec(() -> {
			try {
				steps.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				// Closing in every case ends the loop in open, so a failing step cannot leave the
				// test waiting on the dialog.
				if (!dialog.getShell().isDisposed())
					dialog.getShell().close();
			}
		});
		int result = dialog.open();
		// Assertion failures are Errors and are rethrown as they are; anything else is wrapped.
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		return result;
	}

	static void type(TextField field, String text) {
		field.textWidget.setText(text);
	}

	static void select(Control control) {
		control.notifyListeners(SWT.Selection, new Event());
	}

	static Button button(CustomDialog dialog, int index) {
		return (Button) dialog.buttonGroup.getChildren()[index];
	}

	/** The first control of the class in the tree under the composite. */
	public static <T> T find(Composite composite, Class<T> type) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
