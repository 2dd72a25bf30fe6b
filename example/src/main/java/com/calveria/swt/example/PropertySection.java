package com.calveria.swt.example;

import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.tabbed.AdvancedPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/** The properties of the selected Ecore objects, in a tab of the tabbed property sheet page. */
public class PropertySection extends AdvancedPropertySection {

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		// Rows come from the EMF item property descriptors of the shared adapter factory.
		page.setPropertySourceProvider(new AdapterFactoryContentProvider(EcoreDiagram.ADAPTER_FACTORY));
	}

	@Override
	public boolean shouldUseExtraSpace() {
		// The section fills the remaining height of its tab.
		return true;
	}
}
