/*
 * Groups child fields and forwards widget creation, refresh, enabling and listener registration to
 * each of them. An optional Group frame gives the children a titled four-column grid. validate
 * returns the message with the highest type among the composite's own message and its children's,
 * and the composite grabs vertical space if any child does.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.validators.IMessageProvider;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class CompositeField extends Field {

	protected List<IField> fields = new ArrayList<IField>();
	
	protected boolean group = false;

	public CompositeField(String label) {
		super(label);
	}
	
	public CompositeField(String label, IField... fields) {
		super(label);
		addFields(fields);
	}
	
	public List<IField> getFields() {
		return fields;
	}
	
	public void addField(IField field) {
		fields.add(field);
	}
	
	public void addFields(IField... fields) {
		for (int i = 0; i < fields.length; i++)
			this.fields.add(fields[i]);
	}
	
	public void setGroup(boolean group) {
		this.group = group;
	}
	
	public boolean isGroup() {
		return group;
	}
	
	@Override
	public void createWidgets(Composite composite) {
		createFieldWidgets(composite);
	}
	
	protected void createFieldWidgets(Composite composite) {
		Composite parent = composite;
		// Without a group frame, children are created straight into the given composite and share
		// its grid.
		if (isGroup())
		{
			parent = new Group(composite, SWT.NONE);
			// The frame spans all four columns and grows vertically only when some child or the
			// field itself grabs vertical space.
			parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, grabVerticalSpace(), 4, 1));
			
			GridLayout layout = new GridLayout();
			layout.numColumns = 4;
			layout.marginWidth = 10;
			layout.horizontalSpacing = 0;
			parent.setLayout(layout);
			
			((Group) parent).setText(getLabel());
		}

		for (IField field : fields) {
			field.createWidgets(parent);
		}
	}
	
	@Override
	public void refresh(boolean isMain) {
		// The field's own state is refreshed before its children.
		super.refresh(isMain);
		for (IField field : fields) {
			field.refresh(isMain);
		}
	}
	
	@Override
	public boolean setActive() {
		// Activation stops at the first child that accepts it; with no children, or none
		// accepting, it returns false.
		for (IField field : fields)
			if(field.setActive()) 
				return true;
		return false;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (IField field : fields) {
			field.setEnabled(enabled);
		}
	}
	
	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		super.addPropertyChangeListener(listener);
		// Registration reaches only the children present at the time of the call.
		for (IField field : fields)
			field.addPropertyChangeListener(listener);
	}
	
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		super.removePropertyChangeListener(listener);
		for (IField field : fields)
			field.removePropertyChangeListener(listener);
	}
	
	@Override
	public IMessageProvider validate() {
		IMessageProvider msgThis = super.validate();
		
		// A missing own message starts at type 0, so only a child message with a higher type
		// replaces it; for types 1, 2, 2 the first type-2 message wins, because ties keep the
		// earlier one.
		int maxMessageType = msgThis == null ? 0 : msgThis.getMessageType();
		IMessageProvider maxMsg = msgThis;
		
		for (IField field : fields) {
			IMessageProvider msg = field.validate();
			if (msg != null && msg.getMessageType() > maxMessageType) {
				maxMessageType = msg.getMessageType();
				maxMsg = msg;
			}
		}
		return maxMsg;
	}
	
	@Override
	public boolean grabVerticalSpace(){
		for (IField field : fields) {
			// A single grabbing child is enough, so the group frame's grid data asks for vertical
			// space.
			if (field.grabVerticalSpace())
				return true;
		}
		return super.grabVerticalSpace();
	}
}
