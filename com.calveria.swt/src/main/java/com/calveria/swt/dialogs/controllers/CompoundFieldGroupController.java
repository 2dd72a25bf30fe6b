package com.calveria.swt.dialogs.controllers;

import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.dialogs.IField;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans each call out to its sub controllers, in the order they were declared, before or instead of
 * handling it itself.
 */
public abstract class CompoundFieldGroupController<T> extends FieldGroupController<T> {
	private List<FieldGroupController<?>> subControllers;
	
	public CompoundFieldGroupController() {
		subControllers = new ArrayList<FieldGroupController<?>>();
	}
	
	/**
	 * Declares a sub controller to this controller so that its methods
	 * will be called by this one.
	 * 
	 * @param <U> The class type
	 * @param controller The sub controller
	 * @return The same sub controller
	 */
	public <U extends FieldGroupController<?>> U declareSubController(U controller) {
		// Registration order is kept, and the same controller can be added twice. Duplicates are
		// then called twice on refresh, subject and executer changes.
		subControllers.add(controller);
		return controller;
	}
	
	
	public FieldGroupController<?> getSubController(int index) {
		return this.subControllers.get(index);
	}
	
	@Override
	public void refreshFields() {
		// Sub controllers refresh before this controller's own fields.
		for(FieldGroupController<?> subController : subControllers) subController.refreshFields();
		super.refreshFields();
	}
	
	@Override
	public boolean updateModel(IField field) {
		for(FieldGroupController<?> subController : subControllers) {
			// The first sub controller that claims the field wins. Later ones and this
			// controller's own handling are skipped, so declaration order decides ownership.
			if (subController.updateModel(field)) {
				return true;
			}
		}
		
		return super.updateModel(field);
	}
	
	@Override
	public void setSubject(T subject) {
		// Every sub controller receives the whole compound subject, not a part of it. The result
		// of setObjectSubject is ignored, so a sub controller that rejects it simply keeps its
		// previous subject.
		for(FieldGroupController<?> subController : subControllers) subController.setObjectSubject(subject);
		super.setSubject(subject);
	}
	
	@Override
	public void setActionExecuter(ActionExecuter actionExecuter) {
		// Sub controllers get the same executer instance as this controller.
		for(FieldGroupController<?> subController : subControllers) subController.setActionExecuter(actionExecuter);
		super.setActionExecuter(actionExecuter);
	}

}
