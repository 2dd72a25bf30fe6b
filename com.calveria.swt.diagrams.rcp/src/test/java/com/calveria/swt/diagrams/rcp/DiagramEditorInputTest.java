/*
 * Checks that editor inputs are equal only when they hold the same model object and are of exactly
 * the same class; the name and tooltip play no part in equality or in the hash code.
 */
package com.calveria.swt.diagrams.rcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DiagramEditorInputTest {

	@Test
	void equalByModelIdentity() {
		String model = new String("model");
		DiagramEditorInput<String> input = new DiagramEditorInput<String>(model, "name", "tip");
		assertEquals(input, new DiagramEditorInput<String>(model, "other", null));
		assertEquals(input.hashCode(), new DiagramEditorInput<String>(model, "other", null).hashCode());
		assertNotEquals(input, new DiagramEditorInput<String>(new String("model"), "name", "tip"), "an equal but other model");
		assertNotEquals(input, new DiagramEditorInput<String>(model, "name", "tip") { }, "a subclass");
		assertNotEquals(input, null);
	}
}
