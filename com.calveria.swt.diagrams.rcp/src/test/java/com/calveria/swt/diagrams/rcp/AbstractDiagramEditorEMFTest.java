/*
 * Checks that an EMF diagram editor finds its editing domain from the diagram's model alone. The
 * model is an EPackage placed in a resource of the domain, and the editor is handed nothing but a
 * diagram over that package. After the editor's controls are created, the test asks for its
 * editing domain and for a property sheet page.
 */
package com.calveria.swt.diagrams.rcp;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.calveria.swt.diagrams.Diagram;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.junit.jupiter.api.Test;

class AbstractDiagramEditorEMFTest {

	/** What the page shows is tested in the running workbench, with the example's editors. */
	@Test
	void editingDomainAndPropertySheetPageOfTheModel() {
		AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(new ReflectiveItemProviderAdapterFactory(), new BasicCommandStack());
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName("Book");
		ePackage.getEClassifiers().add(eClass);
		// A memory URI, so no file is read or written; the resource only has to belong to the
		// domain.
		Resource resource = new ResourceImpl(URI.createURI("memory:/library.ecore"));
		resource.getContents().add(ePackage);
		// This is the only tie between the package given to the editor and the domain that the
		// assertion below expects.
		domain.getResourceSet().getResources().add(resource);

		AbstractDiagramEditorEMF editor = new AbstractDiagramEditorEMF() {
			@Override
			protected Diagram createDiagram() {
				return new Diagram(ePackage) {
					@Override
					public void build() {
					}
				};
			}
		};
		Shell shell = new Shell(Display.getDefault());
		editor.createPartControl(shell);
		assertSame(domain, editor.getEditingDomain());

		// The page is only requested, with no check of its contents, so the test passes as long as
		// creating it throws nothing.
		editor.getAdapter(IPropertySheetPage.class);
		shell.dispose();
	}
}
