/*
 * Validator that fails only on null; when no message is given it reports "Field is mandatory"
 * through the overridden default.
 */
package com.calveria.swt.validators;

public class NotNullValidator<T> extends ValueValidator<T> implements IValueValidator<T> {

	public NotNullValidator(String message, int messageType) {
		super(message, messageType);
	}
	
	@Override
	public boolean isValid(T value) {
		if(value==null) {
			return false;
		}
		return true;
	}
	
	@Override
	protected String getDefaultMessage() {
		return "Field is mandatory";
	}

}
