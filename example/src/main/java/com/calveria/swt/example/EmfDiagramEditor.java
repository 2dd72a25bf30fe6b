package com.calveria.swt.example;

import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.rcp.AbstractDiagramEditorEMF;
import com.calveria.swt.diagrams.rcp.DiagramEditorInput;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.swt.widgets.Composite;

/** The diagram editor of a package held by a plain EMF editing domain. */
public class EmfDiagramEditor extends AbstractDiagramEditorEMF {

	public static final String ID = "com.calveria.swt.example.emfEditor";

	@Override
	protected Diagram createDiagram() {
		EcoreDiagram diagram = new EcoreDiagram((EPackage) ((DiagramEditorInput<?>) getEditorInput()).getModel());
		diagram.setActionExecuter(this);
		return diagram;
	}

	@Override
	public void createPartControl(Composite composite) {
		super.createPartControl(composite);
		diagramController.setKeyboardMoving(true);
	}
}
