/*
 * Base IField that holds a label, an enabled flag and a lazily created action manager. Each
 * property change is turned into a refresh of this field, a toolbar refresh and a
 * PropertyChangeEvent to listeners such as CustomDialog. The widget, refresh and validation hooks
 * are empty defaults for subclasses; validate runs computeValidation and shows the result on the
 * marker label that createLabel puts beside the label. Actions yield a toolbar only when one has
 * STYLE_BUTTON, and a popup menu only when one has STYLE_MENU_POPUP.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.SwtResources;
import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.actions.ActionManager;
import com.calveria.swt.validators.IMessageProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public abstract class Field implements IField {

	protected String label;

	protected boolean enabled = true;

	/**
	 * Appended by subclasses to the label text, as ListField does when it creates its label.
	 */
	protected String labelSuffix = ":";

	/**
	 * The field itself is the event source, which lets listeners cast ev.getSource() to IField.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);

	/**
	 * Set only by createLabel; while it is null, showMessage does nothing.
	 */
	protected Label errorLabelWidget;

	public Field() {
		super();
		// An empty label rather than null, so subclasses that test for null still create a (blank)
		// label column.
		label = "";
	}

	/**
	 * @param label
	 *            java.lang.String
	 */
	public Field(final String label) {
		super();
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		String oldLabel = this.label;
		this.label = label;
		// PropertyChangeSupport fires nothing when old and new values are equal, but
		// propertyChanged still refreshes the field and its toolbar.
		propertyChanged("label", oldLabel, label);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		boolean oldEnabled = this.enabled;
		this.enabled = enabled;
		propertyChanged("enabled", oldEnabled, enabled);
	}

	public void setLabelSuffix(final String labelSuffix) {
		this.labelSuffix = labelSuffix;
	}

	/**
	 * @param listener
	 *            java.beans.PropertyChangeListener
	 */
	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * @param listener
	 *            java.beans.PropertyChangeListener
	 */
	public void removePropertyChangeListener(
			final PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * The field and its toolbar are refreshed before listeners hear of the change; being final,
	 * subclasses cannot skip the notification.
	 */
	protected final void propertyChanged(final String propertyName,
			final Object oldValue, final Object newValue) {
		refresh(false);
		refreshToolBar();
		propertyChangeSupport.firePropertyChange(propertyName, oldValue,
				newValue);
	}

	public PropertyChangeListener[] getListeners() {
		return propertyChangeSupport.getPropertyChangeListeners();
	}

	public boolean setActive() {
		return false;
	}

	public void createWidgets(final Composite composite) {
	}

	public void refresh(final boolean isMain) {
	}

	/**
	 * Shows the message on the marker label and returns it; null means the field is valid.
	 */
	public IMessageProvider validate() {
		IMessageProvider msg = computeValidation();
		showMessage(msg);
		return msg;
	}

	public IMessageProvider computeValidation() {
		return null;
	}

	/**
	 * A null message clears the marker image and tooltip; otherwise the image matches the message
	 * type and the tooltip shows its text.
	 */
	public void showMessage(final IMessageProvider msg) {
		if (errorLabelWidget == null)
			return;
		if (msg != null) {
			// One shared-instance reference is taken and released around each use.
			SwtResources res = SwtResources.getSharedInstance(SwtResources.class);
			errorLabelWidget.setImage(res.getMarkerImage(msg.getMessageType()));
			errorLabelWidget.setToolTipText(msg.getMessage());
			SwtResources.releaseSharedInstance(SwtResources.class);
		} else {
			errorLabelWidget.setImage(null);
			errorLabelWidget.setToolTipText(null);
		}
	}

	/**
	 * Takes two grid cells: the label, then a 10-pixel-wide marker label that showMessage updates,
	 * both top-aligned.
	 */
	protected void createLabel(final Composite composite,
			final String labelString) {
		CLabel labelWidget = new CLabel(composite, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING,
				false, false);
		labelWidget.setLayoutData(gridData);
		labelWidget.setText(labelString);
		errorLabelWidget = new Label(composite, SWT.CENTER);
		gridData = new GridData(GridData.FILL, GridData.BEGINNING, false,
				false);
		gridData.widthHint = 10;
		errorLabelWidget.setLayoutData(gridData);
	}

	public boolean grabVerticalSpace() {
		return false;
	}

	/** ToolBar **/

	public static class FieldActionManager extends ActionManager {

		/**
		 * Used when no executer has been set on the manager.
		 */
		public static final ActionExecuter defaultActionExecuter = ActionExecuter.RawActionExecuter.instance;

		public List<Action> actions = new ArrayList<Action>();

		public ActionExecuter actionExecuter = null;

		public Composite toolBarComposite;

		@Override
		public List<Action> getActions() {
			return actions;
		}

		@Override
		public ActionExecuter getActionExecuter() {
			// Falls back lazily, so setting actionExecuter to null brings back the default.
			if (actionExecuter == null)
				actionExecuter = defaultActionExecuter;
			return actionExecuter;
		}

	}

	public void addAction(final Action action) {
		getActionManager().actions.add(action);
	}

	public void setActionExecuter(final ActionExecuter actionExecuter) {
		getActionManager().actionExecuter = actionExecuter;
	}

	/**
	 * getActionManager creates the manager when needed, so calling this also creates one.
	 */
	public boolean hasActions() {
		if ((getActionManager() != null)
				&& (getActionManager().actions.size() > 0))
			return true;
		return false;
	}

	/**
	 * A toolbar is built only when some action carries STYLE_BUTTON.
	 */
	public boolean hasToolBar() {
		if (hasActions()
				&& getActionManager().containsActionStyled(Action.STYLE_BUTTON))
			return true;
		return false;
	}

	/**
	 * Does nothing until createToolBar has stored a toolbar composite, so changes made before
	 * widgets exist skip the toolbar.
	 */
	public void refreshToolBar() {
		if ((getActionManager() != null)
				&& (getActionManager().toolBarComposite != null))
			getActionManager().refreshToolBar(getActionManager().toolBarComposite);
	}

	protected void createPopUpMenu(final Control control) {
		if (hasActions()
				&& getActionManager().containsActionStyled(Action.STYLE_MENU_POPUP)) {
			Menu menu = new Menu(control);
			getActionManager().addMenuListener(menu, Action.STYLE_MENU_POPUP);
			control.setMenu(menu);
		}
	}

	/**
	 * The composite is kept so that refreshToolBar can rebuild this toolbar later.
	 */
	protected void createToolBar(final Composite composite) {
		if (hasToolBar()) {
			getActionManager().toolBarComposite = getActionManager()
					.createToolBar(composite);
		}
	}

	protected FieldActionManager actionManager = null;

	/**
	 * Created on first use by any action-related method.
	 */
	protected FieldActionManager getActionManager() {
		if (actionManager == null)
			actionManager = new FieldActionManager();
		return actionManager;
	}

}
