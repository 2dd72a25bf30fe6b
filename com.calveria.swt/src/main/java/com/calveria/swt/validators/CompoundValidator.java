/*
 * Combines several validators into one that passes only when every member passes. On failure it
 * reports the message of the failing member with the highest message type. All members run on each
 * call, in the order they were added by the constructors or addValidator.
 */
package com.calveria.swt.validators;

import java.util.ArrayList;
import java.util.List;

public class CompoundValidator<T> extends ValueValidator<T> implements IValueValidator<T> {
	protected List<IValueValidator<T>> validators = new ArrayList<IValueValidator<T>>();
	
	public CompoundValidator() {
	    super();
	}

	public CompoundValidator(List<IValueValidator<T>> validators) {
	    super();
	    // The given list is stored, not copied, so later addValidator calls also add to the
	    // caller's list.
	    this.validators = validators;
	}

	public CompoundValidator(IValueValidator<T> validator1, IValueValidator<T> validator2) {
	    super();
	    addValidator(validator1);
	    addValidator(validator2);
	}

	public CompoundValidator(IValueValidator<T> validator1, IValueValidator<T> validator2, IValueValidator<T> validator3) {
	    super();
	    addValidator(validator1);
	    addValidator(validator2);
	    addValidator(validator3);
	}
	
	public void addValidator(IValueValidator<T> validator) {
		validators.add(validator);
	}

	@Override
	public boolean isValid(T value) {
		// With no members the loop never runs and the value counts as valid.
		boolean globallyOk = true;
		
		// Get the most "restrictive" message (higher level)
		messageType = -1;
		
		for(IValueValidator<T> validator:validators) {
			boolean ok = validator.isValid(value);
			if(!ok) {
				// If one fails, everything fails
				globallyOk = false;
				// Strict greater-than means a tie keeps the first failing member's message; e.g.
				// failures at types 1, 3, 3 report the first type-3 message.
				if(validator.getMessageType()>messageType) {
					messageType = validator.getMessageType();
					// If the level is higher, we keep that message
					message = validator.getMessage();
				}
			}
		}
		return globallyOk;
	}
    
    /**
     * A null argument returns the other one as is; an existing compound first argument is grown in
     * place instead of being wrapped.
     */
    public static <U> IValueValidator<U> compoundValidators(IValueValidator<U> validator1, IValueValidator<U> validator2) {
    	if(validator1==null) {
    		return validator2;
    	}
    	if(validator2==null) {
    		return validator1;
    	}
    	// If already compound, we add the validator
    	if(validator1 instanceof CompoundValidator<?>) {
    		((CompoundValidator)validator1).addValidator(validator2);
    		return validator1;
    	} else {
	    	return new CompoundValidator<U>(validator1, validator2);
    	}
    }
}
