/*
 * Runs an Eclipse RCP application whose workbench opens two diagram editors on generated Ecore
 * packages. start creates the display, runs the workbench with Advisor, maps a restart return code
 * to EXIT_RESTART and disposes the display when the workbench returns. Advisor sets the
 * perspective, window size and title and installs EditMenuAdvisor; once the window is open it
 * calls openEditors on the active page. One editor uses a plain EMF editing domain with its own
 * command stack, and the other a transactional domain tied to the workbench operation history.
 */
package com.calveria.swt.example;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import com.calveria.swt.diagrams.rcp.DiagramEditorInput;

/**
 * The example application: a workbench window with an Edit menu, the Outline and Properties
 * views, and two diagram editors, one per editing domain kind.
 */
public class Application implements IApplication {

	/**
	 * Returned by Advisor as the initial perspective of the workbench window.
	 */
	public static final String PERSPECTIVE_ID = "com.calveria.swt.example.perspective";

	@Override
	public Object start(IApplicationContext context) {
		// The display has to exist before the workbench runs on it, and the finally block disposes
		// it however the run ends.
		Display display = PlatformUI.createDisplay();
		try {
			return PlatformUI.createAndRunWorkbench(display, new Advisor()) == PlatformUI.RETURN_RESTART
				? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		// Closing is run synchronously on the workbench display because stop may be called from
		// another thread; nothing is done if the workbench has stopped.
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> PlatformUI.getWorkbench().close());
	}

	/** Open the plain EMF editor and the EMF Transaction editor, each on its own model. */
	public static void openEditors(IWorkbenchPage page) throws PartInitException {
		// In plain EMF, commands run on a BasicCommandStack, and the library package is created in
		// this domain's resource set.
		AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(EcoreDiagram.ADAPTER_FACTORY, new BasicCommandStack());
		EPackage library = EcoreDiagram.createModel(domain.getResourceSet(), "library", "Library", "Book", "Writer");
		page.openEditor(new DiagramEditorInput<EPackage>(library, "library (EMF)", "Library package, plain EMF"),
			EmfDiagramEditor.ID);

		// The transactional domain is built on the workbench operation history, so its commands
		// share that history's undo and redo.
		IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		TransactionalEditingDomain transactionalDomain = WorkspaceEditingDomainFactory.INSTANCE.createEditingDomain(history);
		EPackage shop = EcoreDiagram.createModel(transactionalDomain.getResourceSet(), "shop", "Shop", "Order", "Product");
		DiagramEditorInput<EPackage> input = new DiagramEditorInput<EPackage>(shop, "shop (EMF Transaction)", "Shop package, EMF Transaction");
		// The transactional editor gets an undo context tied to the shop package through its
		// input.
		input.undoContext = new ObjectUndoContext(shop, "shop");
		page.openEditor(input, EmftDiagramEditor.ID);
	}

	static class Advisor extends WorkbenchAdvisor {

		@Override
		public String getInitialWindowPerspectiveId() {
			return PERSPECTIVE_ID;
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			return new WorkbenchWindowAdvisor(configurer) {
				@Override
				public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer actionBarConfigurer) {
					return new EditMenuAdvisor(actionBarConfigurer);
				}

				@Override
				public void preWindowOpen() {
					// Size and title are set here, before the window opens.
					getWindowConfigurer().setInitialSize(new Point(1200, 800));
					getWindowConfigurer().setTitle("Calveria diagram editors");
				}

				@Override
				public void postWindowOpen() {
					try {
						// Editors need the window's active page, so they are opened only after the
						// window is open. PartInitException is wrapped because this override
						// cannot declare it.
						openEditors(getWindowConfigurer().getWindow().getActivePage());
					} catch (PartInitException e) {
						throw new IllegalStateException(e);
					}
				}
			};
		}
	}

	/** An Edit menu with Undo and Redo, which the active editor's handlers serve. */
	static class EditMenuAdvisor extends ActionBarAdvisor {

		EditMenuAdvisor(IActionBarConfigurer configurer) {
			super(configurer);
		}

		@Override
		protected void fillMenuBar(IMenuManager menuBar) {
			IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
			MenuManager edit = new MenuManager("&Edit", "edit");
			// Undo and Redo come from the workbench action factory; registering them lets the
			// advisor dispose them with the window.
			for (IWorkbenchAction action : new IWorkbenchAction[] { ActionFactory.UNDO.create(window), ActionFactory.REDO.create(window) }) {
				register(action);
				edit.add(action);
			}
			menuBar.add(edit);
		}
	}
}
