/*
 * Opens an EcoreDiagram in a transactional-domain editor, turns on keyboard moving, and binds the
 * workbench's global Undo and Redo to handlers for the undo context the editor adapts to, so
 * diagram edits can be undone from the Edit menu.
 */
package com.calveria.swt.example;

import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.rcp.AbstractDiagramEditorEMFT;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

/**
 * The diagram editor of a package held by a transactional editing domain; Edit > Undo and Redo
 * serve the input's undo context.
 */
public class EmftDiagramEditor extends AbstractDiagramEditorEMFT {

	public static final String ID = "com.calveria.swt.example.emftEditor";

	@Override
	protected Diagram createDiagram() {
		return new EcoreDiagram(this);
	}

	@Override
	public void createPartControl(Composite composite) {
		super.createPartControl(composite);
		diagramController.setKeyboardMoving(true);
		// The context comes from this editor, so Undo and Redo act on the operations recorded in
		// it.
		IUndoContext undoContext = (IUndoContext) getAdapter(IUndoContext.class);
		getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), new UndoActionHandler(getSite(), undoContext));
		getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.REDO.getId(), new RedoActionHandler(getSite(), undoContext));
	}

	@Override
	public String getContributorId() {
		return ID;
	}
}
