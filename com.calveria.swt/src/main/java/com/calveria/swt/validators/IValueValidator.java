/*
 * Contract for a check on one value that also supplies a message.
 */
package com.calveria.swt.validators;

public interface IValueValidator<T> extends IMessageProvider {
	boolean isValid(T value);
}
