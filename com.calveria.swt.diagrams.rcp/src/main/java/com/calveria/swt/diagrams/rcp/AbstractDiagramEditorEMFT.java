/*
 * Binds the diagram editor to the EMF transactional editing domain of the diagram's model.
 * Transactional actions run as EMF operations in the workbench operation history and are tagged
 * with the undo context carried by the DiagramEditorInput. A resource set listener rebuilds and
 * redraws the diagram after each change, and it is removed on dispose. Property sheet requests get
 * a tabbed page for the subclass's contributor id.
 */
package com.calveria.swt.diagrams.rcp;

import com.calveria.swt.actions.Action;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class AbstractDiagramEditorEMFT extends AbstractDiagramEditor
	implements ITabbedPropertySheetPageContributor, IEditingDomainProvider {

	protected ResourceSetListenerImpl resourceSetListener;

	/**
	 * Contributes domain related resource changes to this editor 
	 */
	@Override
	public void createPartControl(Composite composite) {
		// Must run first because the listener and getEditingDomain below both use
		// diagramController, which the base method creates.
		super.createPartControl(composite);
		// add a listener refreshing the whole diagram after a resource set change,
		// run under the UI thread
		resourceSetListener = new ResourceSetListenerImpl() {
			@Override
			public void resourceSetChanged(ResourceSetChangeEvent event) {
				// syncExec blocks the notifying thread until the UI thread has finished the
				// refresh, since the widgets may only be touched from the UI thread.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						diagramController.getDiagram().build();
						diagramController.verifyAndUpdateSelection();
						diagramController.updateSelectionFeedback();
						// may require an update of the zoom display value
						diagramController.updateZoomScrollIndicators();						
						diagramController.invalidateRectangle(null);
					}
				});
				super.resourceSetChanged(event);
			}
		};
		getEditingDomain().addResourceSetListener(resourceSetListener);
	}

	@Override
	public TransactionalEditingDomain getEditingDomain() {
		return TransactionUtil.getEditingDomain(diagramController.getDiagram().getModel());
	}
	
	/*
	 * undo management framework integration
	 */
	private IUndoContext getUndoContext() {
		// Expects the editor input to be a DiagramEditorInput whose undoContext has been set; any
		// other input fails the cast.
		return ((DiagramEditorInput<?>) getEditorInput()).undoContext;
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySheetPage.class) {
			// A new page is created on each request, and it takes its contributor id from
			// getContributorId.
			return new TabbedPropertySheetPage(this);
		} else if (adapter == IUndoContext.class)
			return getUndoContext();
		return super.getAdapter(adapter);
	}

	// Performs the required action in a dedicated emf operation, and feeds it to the 
	// undo context provided by the editor input
	@Override
	protected void executeTransactionalAction(final Action action) {
		AbstractEMFOperation operation =
			new AbstractEMFOperation(getEditingDomain(), action.getLabel(), getDefaultTransactionOptions()) {
				@Override
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
					// Visibility is checked again inside the operation, so an inactive action
					// gives CANCEL_STATUS instead of running.
					if (action.getVisibility()==Action.VISIBILITY_ACTIVE) {
						executeRawAction(action);
						return Status.OK_STATUS;
					}
					else
						return Status.CANCEL_STATUS;					
				}
			};
		// Tagging the operation with the input's undo context is what lets the operation history
		// undo it for this editor.
		operation.addContext(getUndoContext());
		IOperationHistory history = 
			PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
		try {
			// execute the command with a new progress monitor
			history.execute(operation, new NullProgressMonitor(), null);
		} catch (ExecutionException e) {
			// A failed execution is logged to this bundle's log and is not rethrown, so the caller
			// sees no error.
			String pluginId = "com.calveria.swt.diagrams.rcp";
			Platform.getLog(Platform.getBundle(pluginId)).log(
				new Status(IStatus.ERROR, pluginId, "Action execution failed", e));
		}
	}

	/**
	 * Options given to each new operation; the base returns null, and subclasses may override this
	 * to supply transaction options.
	 */
	public Map<?, ?> getDefaultTransactionOptions() {
		return null;
	}
	
	/*
	 * Contributor id for the tabbed property sheet page.
	 */
	public abstract String getContributorId();

	@Override	
	public void dispose() {
		super.dispose();
		// Runs after super.dispose; getEditingDomain still reaches the domain through
		// diagramController so the listener can be unregistered.
		getEditingDomain().removeResourceSetListener(resourceSetListener);
	}
}
