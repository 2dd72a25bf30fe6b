package com.calveria.swt.validators;

/**
 * A message with its level; types are 0 none, 1 information, 2 warning and 3 error.
 */
public interface IMessageProvider {

	public String getMessage();

	/**
	 * One of 0 to 3, as listed on the interface.
	 */
	public int getMessageType();

}
