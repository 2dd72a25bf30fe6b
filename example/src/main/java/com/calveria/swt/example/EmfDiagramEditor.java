package com.calveria.swt.example;

import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.rcp.AbstractDiagramEditorEMF;

import org.eclipse.swt.widgets.Composite;

/** The diagram editor of a package held by a plain EMF editing domain. */
public class EmfDiagramEditor extends AbstractDiagramEditorEMF {

	public static final String ID = "com.calveria.swt.example.emfEditor";

	@Override
	protected Diagram createDiagram() {
		// Each editor gets its own EcoreDiagram, built around this editor.
		return new EcoreDiagram(this);
	}

	@Override
	public void createPartControl(Composite composite) {
		// Keyboard moving is switched on only after the superclass has built the part and its
		// diagram controller.
		super.createPartControl(composite);
		diagramController.setKeyboardMoving(true);
	}
}
