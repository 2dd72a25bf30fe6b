package com.calveria.swt.diagrams.rcp;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.view.ExtendedPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public abstract class AbstractDiagramEditorEMF extends AbstractDiagramEditor
	implements IEditingDomainProvider {

	protected IPropertySheetPage propertySheetPage;

	/**
	 * This accesses a cached version of the property sheet <br> 
	 * @see #getPropertySheetPage
	 */
	@Override
	public Object getAdapter(Class adapter) {
		// The page is cached in propertySheetPage, so every request gets the same instance.
		if (adapter.equals(IPropertySheetPage.class))
			return getPropertySheetPage();
		// default
		return super.getAdapter(adapter);
	}

	/*
	 * IEditingDomain provider interface
	 */
	@Override
	public EditingDomain getEditingDomain() {
		// The diagram model must be an EObject, otherwise this cast fails.
		EObject object = (EObject) diagramController.getDiagram().getModel();
		return AdapterFactoryEditingDomain.getEditingDomainFor(object);
	}

	/*
	 * Properties ui integration
	 */
	/**
	 * This sets up the property sheet page. <br>
	 * @return sets up the property page for the model elements edition
	 */
	public IPropertySheetPage getPropertySheetPage() {
		if (propertySheetPage == null) {
			// The resolved domain must be an AdapterFactoryEditingDomain for this cast to succeed.
			propertySheetPage = new ExtendedPropertySheetPage((AdapterFactoryEditingDomain) getEditingDomain()) {
				{
					setPropertySourceProvider(new AdapterFactoryContentProvider(editingDomain.getAdapterFactory()));
				}
			};
		}
		return propertySheetPage;
	}

}
