/*
 * Runs as an Eclipse application that starts a workbench, then one second after startup, on the UI
 * thread, opens the example's editors, runs two checks and closes the workbench. Failed checks and
 * any throwable from the checks are gathered in failures. createAndRunWorkbench returns only after
 * the close, and start then reports OK or the failures joined by semicolons. The checked flag
 * records whether both checks finished, so a timer that never ran also counts as a failure.
 */
package com.calveria.swt.example.tests;

import com.calveria.swt.actions.Action;
import com.calveria.swt.diagrams.DiagramController;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.example.Application;
import com.calveria.swt.example.EmfDiagramEditor;
import com.calveria.swt.example.EmftDiagramEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Opens the example's editors in a workbench, checks them, closes the workbench and returns "OK"
 * or what went wrong.
 */
public class WorkbenchCheck implements IApplication {

	private final List<String> failures = new ArrayList<String>();

	/** Whether both checks ran to their end. */
	private boolean checked;

	private void check(boolean condition, String failure) {
		if (!condition)
			failures.add(failure);
	}

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return Application.PERSPECTIVE_ID;
			}

			@Override
			public void postStartup() {
				// Runs later on the UI thread; any throwable is recorded and the workbench is
				// closed either way, which lets createAndRunWorkbench return.
				display.timerExec(1000, () -> {
					try {
						IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						Application.openEditors(page);
						checkTransactionalEditor(page);
						checkPropertySheetPage(page);
						checked = true;
					} catch (Throwable e) {
						failures.add(e.toString());
					}
					PlatformUI.getWorkbench().close();
				});
			}
		});
		display.dispose();
		check(checked, "the checks did not run to their end");
		return failures.isEmpty() ? "OK" : String.join("; ", failures);
	}

	private Element pieOf(DiagramController controller, EClass eClass) {
		// get() throws when no element has eClass as its model, and start records that as a
		// failure.
		return controller.getDiagram().getElements().stream().filter(e -> e.getModel() == eClass).findFirst().get();
	}

	/** An action run through executeAction is undoable, and the diagram is rebuilt each time. */
	private void checkTransactionalEditor(IWorkbenchPage page) throws Exception {
		EmftDiagramEditor editor = (EmftDiagramEditor) page.findEditors(null, EmftDiagramEditor.ID, IWorkbenchPage.MATCH_ID)[0].getEditor(true);
		page.activate(editor);
		DiagramController controller = editor.getDiagramController();
		// Expects the first pie's class to start with one attribute, so one Add Attribute makes
		// two.
		Element pie = controller.getDiagram().getElements().get(0);
		EClass eClass = (EClass) pie.getModel();
		controller.setSelectedElements(List.of(pie));
		Action add = pie.getActions(controller).stream().filter(a -> a.getLabel().equals("Add Attribute")).findFirst().get();
		editor.executeAction(add);

		check(eClass.getEAttributes().size() == 2, "the action did not add an attribute");
		Element rebuilt = pieOf(controller, eClass);
		// getValues()[0] is the attribute slice, and a different pie object shows build ran again.
		check(rebuilt != pie && ((com.calveria.swt.charts.PieChartElement) rebuilt).getValues()[0] == 2, "not rebuilt after the action");
		check(controller.getPrimarySelection() == rebuilt, "the selection did not follow the rebuilt pie");

		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		IUndoContext undoContext = (IUndoContext) editor.getAdapter(IUndoContext.class);
		check(history.canUndo(undoContext) && "Add Attribute".equals(history.getUndoOperation(undoContext).getLabel()),
			"no Add Attribute operation to undo");
		// Undo must bring the count back to one with another rebuild, and redo must restore two.
		history.undo(undoContext, null, null);
		check(eClass.getEAttributes().size() == 1, "undo did not remove the attribute");
		Element afterUndo = pieOf(controller, eClass);
		check(afterUndo != rebuilt && ((com.calveria.swt.charts.PieChartElement) afterUndo).getValues()[0] == 1, "not rebuilt after the undo");
		history.redo(undoContext, null, null);
		check(eClass.getEAttributes().size() == 2, "redo did not add the attribute again");
	}

	/** The plain EMF editor's property sheet page shows the properties of the selected class. */
	private void checkPropertySheetPage(IWorkbenchPage page) throws Exception {
		EmfDiagramEditor editor = (EmfDiagramEditor) page.findEditors(null, EmfDiagramEditor.ID, IWorkbenchPage.MATCH_ID)[0].getEditor(true);
		page.activate(editor);
		// Showing the view activates it, so the editor is activated again to be the part the
		// property sheet follows.
		page.showView("org.eclipse.ui.views.PropertySheet");
		page.activate(editor);
		Element pie = editor.getDiagramController().getDiagram().getElements().get(0);
		IPropertySheetPage propertySheetPage = (IPropertySheetPage) editor.getAdapter(IPropertySheetPage.class);
		// The selection is fed to the page directly, and rows are read as name=value from the
		// first two tree columns, e.g. Name=A.
		propertySheetPage.selectionChanged(editor, new StructuredSelection(pie.getModel()));
		List<String> rows = new ArrayList<String>();
		for (TreeItem item : ((Tree) propertySheetPage.getControl()).getItems())
			rows.add(item.getText(0) + "=" + item.getText(1));
		check(rows.contains("Name=" + ((EClass) pie.getModel()).getName()), "the property sheet page shows " + rows);
	}

	@Override
	public void stop() {
	}
}
