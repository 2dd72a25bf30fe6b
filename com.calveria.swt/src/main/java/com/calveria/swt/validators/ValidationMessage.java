/*
 * Holds a message and a message type as a standalone IMessageProvider, with the same fallback as
 * ValueValidator: a null message is replaced by getDefaultMessage, which subclasses may override.
 */
package com.calveria.swt.validators;

public class ValidationMessage implements IMessageProvider{
	protected String message;
	protected int messageType;
	
	public ValidationMessage() {
	    super();
	    this.message = null;
	    // Constructors without a type set it to 3, matching ValueValidator's default.
	    this.messageType = 3;
	}

	public ValidationMessage(String message) {
	    super();
	    this.message = message;
	    this.messageType = 3;
	}

	public ValidationMessage(String message, int messageType) {
	    super();
	    this.message = message;
	    this.messageType = messageType;
	}

	public String getMessage() {
		if(message==null) {
			return getDefaultMessage();
		}
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	public int getMessageType() {
		return this.messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	protected String getDefaultMessage() {
		return "Error "+getClass().getName();
	}
}
