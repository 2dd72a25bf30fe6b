/*
 * Abstract base that gives validators a stored message and type; isValid is left to subclasses.
 */
package com.calveria.swt.validators;

public abstract class ValueValidator<T> implements IValueValidator<T> {
	protected String message = null;
	/**
	 * Type 3 applies unless the two-argument constructor or setMessageType changes it.
	 */
	protected int messageType = 3;

	public ValueValidator() {
		super();
	}
	
	public ValueValidator(String message, int messageType) {
		super();
		this.message = message;
		this.messageType = messageType;
	}
	
	/**
	 * Final, so subclasses change the text only by overriding getDefaultMessage, which is used
	 * whenever no message was set.
	 */
	@Override
	public final String getMessage() {
		if(message==null) {
			return getDefaultMessage();
		}
		return message;
	}
	
	@Override
	public final int getMessageType() {
		return this.messageType;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	protected String getDefaultMessage() {
		return "Error "+getClass().getName();
	}
}
