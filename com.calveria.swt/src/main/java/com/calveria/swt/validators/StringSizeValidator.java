/*
 * Checks a string's length against optional bounds and records which bound failed in status, which
 * getDefaultMessage then reads. The default message therefore reflects the latest isValid call.
 */
package com.calveria.swt.validators;

public class StringSizeValidator extends ValueValidator<String> implements IValueValidator<String> {
	/**
	 * A bound equal to this value is not checked.
	 */
	public static final int UNDEFINED = -1;
	
	protected int min = UNDEFINED;
	protected int max = UNDEFINED;
	
	protected int status = 0;

	public StringSizeValidator() {
		super();
	}
	
	public StringSizeValidator(int min, int max, int messageType) {
		super(null, messageType);
		this.min = min;
		this.max = max;
	}
	
	public void setMin(int min) {
		this.min = min;
	}
	
	public void setMax(int max) {
		this.max = max;
	}
	
	@Override
	public boolean isValid(String value) {
		status = 0;
		int len = value.length();
		if(min!=UNDEFINED && len<min) {
			status = -1;
		}
		if(max!=UNDEFINED && len>max) {
			status = 1;
		}
		if(status==0) {
			return true;
		}
		return false;
	}

	@Override
	protected String getDefaultMessage() {
		if(status==-1) {
			// With min 1, only an empty string fails, hence the mandatory message; with min 5,
			// "abc" gives "At least 5 characters expected".
			if(min>1) {
				return "At least "+min+" characters expected";
			} else {
				return "Field is mandatory";
			}
		} else if(status==1) {
			return "At most "+max+" characters expected";
		}
		return super.getDefaultMessage();
	}
}
