package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Composite;

public interface IField {
	public String getLabel();
	public void addPropertyChangeListener(final PropertyChangeListener listener);
	public void removePropertyChangeListener(final PropertyChangeListener listener);
	/**
	 * CustomDialog passes true only to the first field when it opens; all other calls pass false.
	 */
	public void refresh(final boolean isMain);
	public void createWidgets(final Composite composite);
	/**
	 * donne une erreur ou rien si tout est OK.
	 * @return msg
	 */
	public IMessageProvider validate();	
	/**
	 * si le field ne peut pas être activé (boolean)
	 * @return succès ou échec (boolean)
	 */
	public boolean setActive();
	
	public void setEnabled(final boolean enabled);
	
	/**
	 * If any field returns true, the dialog's fields area takes extra vertical space.
	 */
	public boolean grabVerticalSpace();
}
