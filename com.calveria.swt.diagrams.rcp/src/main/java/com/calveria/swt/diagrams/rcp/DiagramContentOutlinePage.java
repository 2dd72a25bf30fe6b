/*
 * Shows the editor's diagram in the outline view through a second DiagramController that draws on
 * its own canvas. createControl builds that controller through the editor's
 * createDiagramController and makes the two controllers property listeners of each other. dispose
 * undoes both registrations. The page provides no selection of its own.
 */
package com.calveria.swt.diagrams.rcp;

import com.calveria.swt.diagrams.DiagramController;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Outline page showing the editor's diagram through a second controller on a {@link Canvas}
 *
 */
class DiagramContentOutlinePage implements IContentOutlinePage {

	protected AbstractDiagramEditor diagramEditor;
	protected DiagramController outlineDiagramController;

	DiagramContentOutlinePage(AbstractDiagramEditor diagramEditor) {
		this.diagramEditor = diagramEditor;
	}

	@Override
	public void setActionBars(IActionBars actionBars) {
	}

	@Override
	public void setFocus() {
		getControl().setFocus();
	}

	@Override
	public Control getControl() {
		// Only valid after createControl, because the controller is null before it; setFocus and
		// dispose also depend on that.
		return outlineDiagramController.getControl();
	}

	@Override
	public void createControl(Composite parent) {
		// Unlike the editor canvas, this canvas has no scroll bars.
		Canvas canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		// second controller on the same diagram, as the outline view
		outlineDiagramController = diagramEditor.createDiagramController(
			diagramEditor.diagramController.getDiagram(), canvas, DiagramController.OUTLINE_VIEW); 
		// mutually synchronize the two controllers
		diagramEditor.diagramController.addPropertyChangeListener(outlineDiagramController);
		// Each controller now receives the other's property change events, which keeps the two
		// views in step.
		outlineDiagramController.addPropertyChangeListener(diagramEditor.diagramController);
	}

	@Override
	public void dispose() {
		diagramEditor.diagramController.removePropertyChangeListener(outlineDiagramController);
		outlineDiagramController.removePropertyChangeListener(diagramEditor.diagramController);
		// The canvas may already have been disposed along with its parent, so it is disposed only
		// if it is still alive.
		if (!getControl().isDisposed())
			getControl().dispose();
	}

	@Override
	public ISelection getSelection() {
		// not synchronized
		return null;
	}

	@Override
	public void setSelection(ISelection selection) {
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// no selection synchronization
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {		
	}
}
