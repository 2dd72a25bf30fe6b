/*
 * Ties a CustomDialog to a FieldGroupController. The controller creates the fields at
 * construction. Each field change made outside a refresh is sent back to the controller's model as
 * an action run by the controller's executer, before the usual refresh and validation. setSubject
 * loads a new subject and refreshes all fields while model updates are held back.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.dialogs.controllers.FieldGroupController;

import java.beans.PropertyChangeEvent;

import org.eclipse.swt.widgets.Shell;

public class FieldGroupControllerDialog extends CustomDialog {

	protected FieldGroupController<?> fieldGroupController;
	
	/**
	 * True while the controller copies model values into fields, so the changes this causes are
	 * not written back to the model.
	 */
	protected boolean refreshing = false;
	
	public FieldGroupControllerDialog(final Shell parentShell, 
			final String shellTitle, final String dialogTitle,
			final String message, final FieldGroupController<?> controller) {
		super(parentShell, shellTitle, dialogTitle, message, controller.createFields());
		this.fieldGroupController = controller;
	}

	public void setSubject(final Object subject){
		fieldGroupController.setObjectSubject(subject);
		refresh();
	}

	public void setActionExecuter(final ActionExecuter actionExecuter){
		fieldGroupController.setActionExecuter(actionExecuter);
	}

	private void refresh(){
		synchronized(this){
			refreshing = true;
			fieldGroupController.refreshFields();
			refreshing = false;
		}
	}

	/**
	 * Wraps the model update in an Action so that the controller's executer decides how it runs.
	 */
	private Action getFieldUpdateAction(final IField field){
		return new Action.Stub("UpdateAction"){
			@Override
			public void run() {
				fieldGroupController.updateModel(field);
			}};
	}

	@Override
	public void propertyChange(final PropertyChangeEvent ev) {
		if (ev.getSource() instanceof IField) {
			IField field = (IField) ev.getSource();
			// Only edits coming from outside a refresh reach the model.
			if(! refreshing){
				fieldGroupController.getActionExecuter().executeAction(getFieldUpdateAction(field));
			}

			field.refresh(false); // TODO ne pas refresher forcément tous les
			// fields mais seulement ceux qui sont dépendants de
			// ce field ? CONTROLLER

			validateAll();
		}
	}

}
