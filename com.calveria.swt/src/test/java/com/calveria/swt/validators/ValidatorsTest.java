/*
 * Checks each validator's pass and fail cases and its default messages, then how CompoundValidator
 * picks a message and merges validators. The last constructor argument is the message type, which
 * CompoundValidator compares to choose the reported failure.
 */
package com.calveria.swt.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValidatorsTest {

	@Test
	void validatorsPassFailAndGiveTheirDefaultMessages() {
		// A null message selects the default "Field is mandatory", and an empty string still
		// counts as not null.
		NotNullValidator<Object> notNull = new NotNullValidator<Object>(null, 3);
		assertTrue(notNull.isValid(""));
		assertFalse(notNull.isValid(null));
		assertEquals("Field is mandatory", notNull.getMessage());

		NotEmptyListValidator<String> notEmpty = new NotEmptyListValidator<String>("Pick one", 2);
		assertTrue(notEmpty.isValid(List.of("a")));
		assertFalse(notEmpty.isValid(List.of()));
		assertFalse(notEmpty.isValid(null));

		// The pattern must match the whole text, and the default message names the pattern.
		RegexValidator regex = new RegexValidator("[a-z]+", null, 3);
		assertTrue(regex.isValid("abc"));
		assertFalse(regex.isValid("abc1"), "the whole text must match");
		assertEquals("Field must match [a-z]+", regex.getMessage());
		assertTrue(new RegexValidator().isValid(null), "no pattern accepts everything");

		// The message depends on which bound failed, so getMessage reflects the most recent
		// isValid call.
		StringSizeValidator size = new StringSizeValidator(3, 5, 2);
		assertTrue(size.isValid("abcd"));
		assertFalse(size.isValid("ab"));
		assertEquals("At least 3 characters expected", size.getMessage());
		assertFalse(size.isValid("abcdef"));
		assertEquals("At most 5 characters expected", size.getMessage());
		// With a minimum of 1 and no maximum, an empty string is reported as mandatory rather than
		// with the at-least message.
		StringSizeValidator mandatory = new StringSizeValidator(1, StringSizeValidator.UNDEFINED, 3);
		assertFalse(mandatory.isValid(""));
		assertEquals("Field is mandatory", mandatory.getMessage());
	}

	@Test
	void compoundKeepsTheWorstAndOnTiesTheFirstMessage() {
		// "bcd" fails all three. The type-3 size message wins over the type-2 regex and, on the
		// tie with the later type-3 regex, the one listed first wins.
		CompoundValidator<String> compound = new CompoundValidator<String>(new RegexValidator("a.*", "Starts with a", 2),
			new StringSizeValidator(0, 2, 3), new RegexValidator(".*z", "Ends with z", 3));
		assertTrue(compound.isValid("az"));
		assertFalse(compound.isValid("bcd"));
		assertEquals("At most 2 characters expected", compound.getMessage());
		assertEquals(3, compound.getMessageType());

		// Merging with null returns the other validator itself. Merging a compound with another
		// validator returns the same compound, which now also holds the z check.
		RegexValidator first = new RegexValidator("x", "x", 1);
		assertSame(first, CompoundValidator.compoundValidators(first, null));
		IValueValidator<String> both = CompoundValidator.compoundValidators(first, new RegexValidator("y", "y", 2));
		assertSame(both, CompoundValidator.compoundValidators(both, new RegexValidator("z", "z", 3)));
		assertFalse(both.isValid("w"));
		// "w" fails x (type 1), y (type 2) and z (type 3), so z's type-3 message is reported.
		assertEquals("z", both.getMessage());
	}
}
