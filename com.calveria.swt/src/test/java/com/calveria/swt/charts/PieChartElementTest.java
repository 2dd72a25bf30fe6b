/*
 * Draws one pie into an SVGGC that writes to a string, then checks the SVG text. It looks for one
 * path per slice colour, the darker side band, the frame, a legend box and the escaped legend
 * texts.
 */
package com.calveria.swt.charts;

import static com.calveria.swt.TestDiagrams.controller;
import static com.calveria.swt.TestDiagrams.pies;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.TestDiagrams.TestDiagram;
import com.calveria.swt.diagrams.DiagramController;
import com.calveria.swt.graphics.SVGGC;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class PieChartElementTest {

	@Test
	void drawsSlicesInProportionWithSideBandAndLegend() {
		TestDiagram diagram = pies(new float[] { 0, 0, 300, 150 });
		DiagramController controller = controller(diagram);
		PieChartElement pie = diagram.pie(0);
		// The values 1 and 3 of 4 give angles of 90 and 270 degrees.
		assertArrayEquals(new float[] { 90, 270 }, pie.getAngles(), 0.001f);

		StringWriter out = new StringWriter();
		SVGGC gc = new SVGGC(out);
		gc.begin(new float[] { 0, 0, 300, 150 }, 72, "UTF-8");
		// initializeGc runs before display, to set up the gc as the controller does.
		diagram.initializeGc(gc, controller);
		pie.display(gc, controller);
		gc.end();
		gc.dispose();
		controller.getControl().getShell().dispose();

		String svg = out.toString();
		// Splitting on the prefix and subtracting one counts its occurrences, so each slice is
		// drawn exactly once.
		assertEquals(1, svg.split("<path fill='#ff0000'").length - 1, "the red slice");
		assertEquals(1, svg.split("<path fill='#0000ff'").length - 1, "the blue slice");
		// The blue slice's band is a darker blue, #0000e6 against #0000ff.
		assertTrue(svg.contains("<path fill='#0000e6'"), "the darker band of the blue slice, under the pie");
		assertTrue(svg.contains("<rect x='0' y='0' width='300' height='150' fill='none'"), "the frame");
		assertTrue(svg.contains("<rect x='") && svg.contains("width='15' height='15' fill='#ff0000'"), "a legend box");
		// Spaces in legend texts become no-break spaces, and <, > and & become hexadecimal
		// character references.
		assertTrue(svg.contains(">one\u00a0&#x3c;1&#x3e;</text>") && svg.contains(">three\u00a0&#x26;\u00a0more</text>"), svg);
	}
}
