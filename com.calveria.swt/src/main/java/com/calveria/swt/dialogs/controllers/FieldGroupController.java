package com.calveria.swt.dialogs.controllers;

import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.dialogs.CompositeField;
import com.calveria.swt.dialogs.IField;

/**
 * Base for a controller that binds one group of dialog fields to a subject of type T and forwards
 * actions through a shared ActionExecuter.
 */
public abstract class FieldGroupController<T> {
	protected T subject;
	protected ActionExecuter actionExecuter;

	/**
	 * Returns the subject on wich this group is supposed to operate.
	 * 
	 * @return The subject
	 */
	public T getSubject() {
		return subject;
	}
	
	/**
	 * Set the subject on wich this group will operate
	 * 
	 * @param subject The subject
	 */
	public void setSubject(T subject) {
		this.subject = subject;
	}
	
	/**
	 * Returns the used action executer
	 * 
	 * @return The action executer
	 */
	public ActionExecuter getActionExecuter() {
		return actionExecuter;
	}
	
	/**
	 * Set the action executer
	 * 
	 * @param actionExecuter The action executer
	 */
	public void setActionExecuter(ActionExecuter actionExecuter) {
		this.actionExecuter = actionExecuter;
	}
	
	
	/**
	 * Creates a field group
	 * 
	 * @return The composite field for that group
	 */
	public abstract CompositeField createFields();

	/**
	 * Refresh the fields displayed in this group after the subject have been set
	 * 
	 */
	public void refreshFields() {
	}

	/**
	 * Updates the model of the specified field. If the updated field is maybe in another
	 * controller. This method will return false.
	 * 
	 * @param field
	 *            The field
	 * @return True if successful
	 */
	public boolean updateModel(IField field) {
		// False means "not handled here", which lets a compound controller go on asking its other
		// controllers.
		return false;
	}

	/**
	 * Disposes the group. You should not normally need to dispose a group when
	 * changing subject.
	 * 
	 */
	public void dispose() {
	}

	/**
	 * Used to call the setSubject method of this field group.
	 * If the subject provided is not of the type T then false will be returned.
	 * 
	 * @param subject The subject on which to try to set as the model
	 * @return True if the subject is of good type and that subject has been set
	 */
	public final boolean setObjectSubject(Object subject) {
		try {
			// The cast is unchecked, so any ClassCastException thrown while setSubject runs, in
			// this class or an override, is what turns into a false return.
			@SuppressWarnings("unchecked") T subjectCasted = (T) subject; 
			setSubject(subjectCasted);
			return true;
		} catch (ClassCastException e) {
			return false;
		}
	}
}
