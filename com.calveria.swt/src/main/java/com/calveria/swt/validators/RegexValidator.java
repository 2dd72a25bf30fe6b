/*
 * Validates a whole string against a compiled pattern, set through the constructor, setRegex or
 * setPattern.
 */
package com.calveria.swt.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexValidator extends ValueValidator<String> implements IValueValidator<String> {
	protected Pattern pattern;
	
	public RegexValidator() {
		super();
	}
	
	public RegexValidator(String regex, String message, int messageType) {
		super(message, messageType);
		setRegex(regex);
	}
	
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
	
	public void setRegex(String regex) {
		this.pattern = Pattern.compile(regex);
	}
	
	@Override
	public boolean isValid(String value) {
		// With no pattern configured, every value is accepted.
		if(pattern==null) {
			return true;
		}
		Matcher matcher = pattern.matcher(value);
		// matches() needs the entire string to match, so the pattern "[0-9]+" rejects "12a" even
		// though it contains digits.
		return matcher.matches();
	}
	
	@Override
	protected String getDefaultMessage() {
		return "Field must match "+pattern.pattern();
	}
}
