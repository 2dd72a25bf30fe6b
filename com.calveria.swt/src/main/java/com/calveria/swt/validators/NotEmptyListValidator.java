/*
 * Validator that fails on a null or empty list; its message and type come from the constructor
 * arguments.
 */
package com.calveria.swt.validators;

import java.util.List;

public class NotEmptyListValidator<T> extends ValueValidator<List<T>> {

	public NotEmptyListValidator(String message, int messageType) {
		super(message, messageType);
	}
	
	@Override
	public boolean isValid(List<T> value) {
		if(value==null || (value.isEmpty())) {
			return false;
		}
		return true;
	}
}
