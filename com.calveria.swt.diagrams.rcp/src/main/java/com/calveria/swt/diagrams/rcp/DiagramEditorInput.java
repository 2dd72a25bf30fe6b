/*
 * Wraps a model object, a name and a tooltip as an editor input, and carries the undo context that
 * transactional diagram editors attach their operations to.
 */
package com.calveria.swt.diagrams.rcp;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Generic diagram definition "model" objects upstream wrapper for IEditorInput 
 *
 * @param <T>, model type, the editor model
 */
public class DiagramEditorInput<T> implements IEditorInput {

	protected T model;
	protected String name;
	protected String toolTip;
	// this is where we can store undo context services 
	public IUndoContext undoContext;
	
	public T getModel() {
		return this.model;
	}
	
	public DiagramEditorInput(T model, String name, String toolTip) {
		super();
		this.model = model;
		this.name = name;
		this.toolTip = toolTip;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Together with the null persistable element, this means the input is not saved for
		// restoring the editor later.
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
	}

	@Override
	public String getName() {
			return name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return toolTip;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches only instances of exactly this class, and only when both wrap the very same
		// model object; the name and tooltip are ignored.
		if (obj!=null && obj.getClass() == DiagramEditorInput.class) 
		{
			DiagramEditorInput<?> input =
				(DiagramEditorInput<?>) obj;
			if (input.model == model)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because identical models give equal hash codes.
		return model.hashCode();
	}

}
