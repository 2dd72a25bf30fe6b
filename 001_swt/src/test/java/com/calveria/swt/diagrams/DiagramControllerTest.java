package com.calveria.swt.diagrams;

import static com.calveria.swt.TestDiagrams.controller;
import static com.calveria.swt.TestDiagrams.pies;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.geometry.Transformation;

import org.junit.jupiter.api.Test;

class DiagramControllerTest {

	@Test
	void mapsPointsThroughZoomAndScrollAndFindsTopmostElement() {
		Diagram diagram = pies(new float[] { 0, 0, 200, 100 }, new float[] { 100, 50, 300, 200 });
		DiagramController controller = controller(diagram);
		controller.setScaleWindowAndMediumOrigin(1, new float[] { 50, 20 }, new float[] { 0, 0 });
		controller.modifyZoom("200%");

		float[] matrix = controller.getTransformationMatrix();
		assertArrayEquals(new float[] { 2, 0, 0, 2, -100, -40 }, matrix);
		float[] point = { 150, 60 };
		Transformation.inverseTransform(matrix, point);
		assertArrayEquals(new float[] { 125, 50 }, point);
		assertArrayEquals(new float[] { 150, 60 },
			new float[] { Transformation.transformX(matrix, 125, 50), Transformation.transformY(matrix, 125, 50) });

		// Both pies hold (125, 50): the last one, drawn on top, is found.
		assertSame(diagram.getElements().get(1), controller.findElementUnder(point));
		assertSame(diagram.getElements().get(0), controller.findElementUnder(new float[] { 20, 20 }));
		assertNull(controller.findElementUnder(new float[] { 250, 20 }));

		assertArrayEquals(new float[] { 0, 0, 300, 200 }, diagram.getElementsBounds(controller));
		controller.getControl().getShell().dispose();
	}

	@Test
	void emptyDiagramHasEmptyBounds() {
		Diagram diagram = pies();
		DiagramController controller = controller(diagram);
		float[] bounds = diagram.getElementsBounds(controller);
		assertTrue(bounds[0] >= bounds[2] && bounds[1] >= bounds[3]);
		controller.getControl().getShell().dispose();
	}
}
