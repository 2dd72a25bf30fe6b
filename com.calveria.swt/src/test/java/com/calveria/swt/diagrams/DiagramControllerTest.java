/*
 * Exercises DiagramController on two overlapping pies, A and B. It checks painting by printing the
 * canvas into an image, and merged redraw areas through a canvas that records them. Further tests
 * cover the zoom and scroll matrix, click and lasso selection, grid-snapped moves run through the
 * executer, and keyboard moves. Hover feedback and balloons, an outline view linked by property
 * change listeners, and zoom text parsing are covered as well. Each test gets a fresh diagram,
 * controller and shell, and closeShell disposes the shell afterwards.
 */
package com.calveria.swt.diagrams;

import static com.calveria.swt.TestDiagrams.click;
import static com.calveria.swt.TestDiagrams.controller;
import static com.calveria.swt.TestDiagrams.display;
import static com.calveria.swt.TestDiagrams.drag;
import static com.calveria.swt.TestDiagrams.executer;
import static com.calveria.swt.TestDiagrams.flush;
import static com.calveria.swt.TestDiagrams.key;
import static com.calveria.swt.TestDiagrams.pies;
import static com.calveria.swt.TestDiagrams.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.TestDiagrams.TestDiagram;
import com.calveria.swt.actions.Action;
import com.calveria.swt.diagrams.displayable.FeedbackRectangle;
import com.calveria.swt.diagrams.displayable.SimpleHandle;
import com.calveria.swt.geometry.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DiagramControllerTest {

	/** A at (0, 0, 200, 100), B over it at (100, 50, 300, 200). */
	TestDiagram diagram = pies(new float[] { 0, 0, 200, 100 }, new float[] { 100, 50, 300, 200 });
	DiagramController controller = controller(diagram);
	Control canvas = controller.getControl();

	@AfterEach
	void closeShell() {
		canvas.getShell().dispose();
	}

	/**
	 * The image is filled green first, so any pixel the canvas leaves unpainted reads green; the
	 * colour comes back through the image's palette.
	 */
	private RGB pixel(int x, int y) {
		Image image = new Image(display(), 400, 300);
		GC gc = new GC(image);
		// Green where the canvas paints nothing.
		gc.setBackground(display().getSystemColor(SWT.COLOR_GREEN));
		gc.fillRectangle(0, 0, 400, 300);
		canvas.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data.palette.getRGB(data.getPixel(x, y));
	}

	@Test
	void paintsPaperElementsAndGridAndRepaintsOnlyDamagedAreas() {
		// A point on bare paper is white.
		assertEquals(new RGB(255, 255, 255), pixel(390, 290));
		assertNotEquals(new RGB(255, 255, 255), pixel(50, 50), "inside the pie of A");
		controller.setGridVisible(true);
		// With the grid shown, 380, 290 lies on a grid line and is no longer white.
		assertNotEquals(new RGB(255, 255, 255), pixel(380, 290), "on a grid line");
		// At zoom 1.5 with a window origin of 0.7, the paper must still reach the first and last
		// columns.
		controller.setScaleWindowAndMediumOrigin(1.5f, new float[] { 0.7f, 0.7f }, new float[] { 0, 0 });
		assertEquals(List.of(new RGB(255, 255, 255), new RGB(255, 255, 255)), List.of(pixel(0, 250), pixel(399, 10)),
			"the paper covers the edge columns at a fractional origin");

		// Redraws asked of the canvas: the damaged areas, merged until the next paint.
		List<Rectangle> redrawn = new ArrayList<Rectangle>();
		Canvas recording = new Canvas(canvas.getShell(), SWT.NONE) {
			@Override
			public void redraw(int x, int y, int width, int height, boolean all) {
				redrawn.add(new Rectangle(x, y, width, height));
			}
		};
		recording.setBounds(0, 0, 400, 300);
		DiagramController recorded = new DiagramController(diagram, DiagramController.MAIN_VIEW, 1, recording);
		// Invalidating A (0, 0, 200, 100) asks for one redraw, one pixel larger on each side: -1,
		// -1, 202, 102.
		recorded.invalidate(diagram.pie(0));
		recorded.invalidateRectangle(new float[] { 10, 10, 20, 20 });
		recorded.invalidateRectangle(new float[] { 250, 150, 260, 160 });
		// The rectangle 10..20 lies inside the pending area, so it asks for no redraw. The one
		// reaching 260, 160 asks for the merged area 0..260 by 0..160, plus the one pixel margin.
		assertEquals(List.of(new Rectangle(-1, -1, 202, 102), new Rectangle(-1, -1, 262, 162)), redrawn);
	}

	@Test
	void mapsPointsThroughZoomAndScroll() {
		// At window origin 50, 20, zoom 200% gives scale 2 and a translation of -50 × 2 and -20 ×
		// 2, so -100 and -40.
		controller.setScaleWindowAndMediumOrigin(1, new float[] { 50, 20 }, new float[] { 0, 0 });
		controller.modifyZoom("200%");

		float[] matrix = controller.getTransformationMatrix();
		assertArrayEquals(new float[] { 2, 0, 0, 2, -100, -40 }, matrix);
	}

	@Test
	void clickSelectsTopmostWithHandlesShiftToggles() {
		List<Object> fired = new ArrayList<Object>();
		controller.addPropertyChangeListener(e -> fired.add(e.getPropertyName()));

		// 150, 75 lies in both pies; B is later in the list, so it is on top and gets picked.
		click(canvas, 150, 75, 0);
		assertEquals(List.of(diagram.pie(1)), controller.getSelectedElements());
		// A selected element shows 8 handles, and the selection fires one "selection" property
		// change.
		assertEquals(8, controller.getFeedbackObjects().stream().filter(f -> f instanceof SimpleHandle).count());
		assertEquals(List.of("selection"), fired);

		// A shift click adds A, and the element added last becomes the primary selection.
		click(canvas, 20, 20, SWT.SHIFT);
		assertEquals(List.of(diagram.pie(1), diagram.pie(0)), controller.getSelectedElements());
		assertSame(diagram.pie(0), controller.getPrimarySelection());
		// A control click on a selected element removes it.
		click(canvas, 150, 75, SWT.CONTROL);
		assertEquals(List.of(diagram.pie(0)), controller.getSelectedElements());

		click(canvas, 20, 20, 0);
		assertEquals(List.of(diagram.pie(0)), controller.getSelectedElements(), "a click on a selected element keeps it");
		click(canvas, 380, 280, SWT.SHIFT);
		assertEquals(List.of(diagram.pie(0)), controller.getSelectedElements(), "a shifted click on paper changes nothing");
		click(canvas, 380, 280, 0);
		assertTrue(controller.getSelectedElements().isEmpty());
		assertTrue(controller.getFeedbackObjects().isEmpty());
	}

	@Test
	void lassoSelectsTouchedElementsAndShiftToggles() {
		// The lasso 250..390 by 150..290 touches B (ending at 300, 200) but not A (ending at 200,
		// 100).
		drag(canvas, 390, 290, 250, 150, 0);
		assertEquals(List.of(diagram.pie(1)), controller.getSelectedElements());
		assertNull(controller.getFeedbackObject(FeedbackRectangle.class), "the lasso is gone");

		// The lasso 50..390 by 80..290 touches both pies, and shift toggles each one: B off, A on.
		drag(canvas, 390, 290, 50, 80, SWT.SHIFT);
		assertEquals(List.of(diagram.pie(0)), controller.getSelectedElements(), "B toggled off, A on");
	}

	@Test
	void dragMovesSnappedAndResizesByHandleThroughTheExecuter() {
		// Dragging A by 43, 7 snaps the move to the grid, giving 40, 0.
		drag(canvas, 50, 20, 93, 27, 0);
		assertArrayEquals(new float[] { 40, 0, 240, 100 }, diagram.pie(0).getRectangle());

		controller.setGridEnabled(false);
		// With the grid off, dragging A's bottom right corner from 240, 100 to 263, 117 resizes it
		// exactly. The executer labels this "Move" as well.
		drag(canvas, 240, 100, 263, 117, 0);
		assertArrayEquals(new float[] { 40, 0, 263, 117 }, diagram.pie(0).getRectangle());
		assertEquals(List.of("Move", "Move"), executer(controller).labels);

		// The popup menu takes the release of the right button: moves after its press are no drag.
		send(canvas, SWT.MouseDown, 50, 20, 3, 0, 1);
		send(canvas, SWT.MouseMove, 90, 60, 0, SWT.BUTTON3, 0);
		assertArrayEquals(new float[] { 40, 0, 263, 117 }, diagram.pie(0).getRectangle());

		controller.modifyZoom("200%");
		SimpleHandle offset = new SimpleHandle(diagram.pie(0), Handle.MOVE_BOX, 0, 100, 50, 10, 0);
		float[] box = new float[4];
		offset.getBounds(box, controller);
		// At zoom 200% the handle's grab point equals the centre of its bounds box.
		assertArrayEquals(new float[] { (box[0] + box[2]) / 2, (box[1] + box[3]) / 2 }, offset.getPoint(controller), 0.01f,
			"a handle drawn off its anchor is grabbed at the centre of its box");
	}

	@Test
	void arrowKeysMoveTheSelectionByGridStepsAndEnterRunsTheDefaultAction() {
		List<String> ran = new ArrayList<String>();
		diagram.pie(0).actions.add(new Action.Stub("Open", null, Action.STYLE_DOUBLE_CLICK) {
			@Override
			public void run() {
				ran.add("Open");
			}
		});
		// With the keyboard on, each arrow moves the selection by one grid step of 20. The two
		// arrow keys are recorded as one "Move".
		controller.setKeyboardMoving(true);
		click(canvas, 20, 20, 0);
		key(canvas, SWT.KeyDown, SWT.ARROW_RIGHT);
		key(canvas, SWT.KeyDown, SWT.ARROW_DOWN);
		key(canvas, SWT.KeyUp, SWT.ARROW_DOWN);
		assertArrayEquals(new float[] { 20, 20, 220, 120 }, diagram.pie(0).getRectangle());
		assertEquals(List.of("Move"), executer(controller).labels);

		// Enter runs the element's double-click action, and so does a press and release with count
		// 2.
		key(canvas, SWT.KeyDown, SWT.CR);
		send(canvas, SWT.MouseDown, 20, 20, 1, 0, 2);
		send(canvas, SWT.MouseUp, 20, 20, 1, 0, 2);
		assertEquals(List.of("Open", "Open"), ran);
	}

	@Test
	void hoverFeedbackHandleCursorAndBalloons() {
		diagram.pie(0).toolTip = "Pie A";
		// Hovering over A shows the frame TestPie adds on hover enter, the same size as A.
		send(canvas, SWT.MouseMove, 20, 20, 0, 0, 0);
		assertArrayEquals(diagram.pie(0).getRectangle(), controller.getFeedbackObject(FeedbackRectangle.class).getRectangle());

		// The hover event asks for a tool tip, and A answers with a balloon shell holding its text
		// in a label.
		send(canvas, SWT.MouseHover, 20, 20, 0, 0, 0);
		Shell balloon = canvas.getShell().getShells()[0];
		assertEquals("Pie A", ((Label) balloon.getChildren()[0]).getText());
		// Any move, even by one pixel, closes the balloon.
		send(canvas, SWT.MouseMove, 21, 20, 0, 0, 0);
		assertTrue(balloon.isDisposed(), "a move closes the balloon");

		click(canvas, 20, 20, 0);
		// Once A is selected, 1, 1 is near its top left handle and shows the diagonal resize
		// cursor. Over bare paper the cursor is reset to null.
		send(canvas, SWT.MouseMove, 1, 1, 0, 0, 0);
		assertSame(controller.getResources().getSystemCursor(SWT.CURSOR_SIZENWSE), canvas.getCursor());
		send(canvas, SWT.MouseMove, 380, 280, 0, 0, 0);
		assertNull(canvas.getCursor());
	}

	@Test
	void outlineShowsTheVisibleAreaAndItsDragScrollsTheMainView() {
		// The outline view runs on a 150 x 100 canvas. Each controller listens to the other, so a
		// zoom or scroll in one is followed by the other.
		Canvas outlineCanvas = new Canvas(canvas.getShell(), SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		outlineCanvas.setBounds(0, 0, 150, 100);
		DiagramController outline = new DiagramController(diagram, DisplayingContext.OUTLINE_VIEW, 1, outlineCanvas);
		controller.addPropertyChangeListener(outline);
		outline.addPropertyChangeListener(controller);
		flush();

		// After zooming out the main view, the outline's frame equals the main view's visible
		// area.
		controller.modifyZoom("50%");
		float[] visible = controller.getVisibleAreaBounds();
		assertArrayEquals(visible, outline.getFeedbackObject(FeedbackRectangle.class).getRectangle());
		flush();

		float[] m = outline.getTransformationMatrix();
		// The centre of the visible area is mapped through the outline's matrix into outline
		// pixels. Dragging from there by 20, 10 scrolls the main view so that its visible area
		// starts where the frame now does.
		int x = Math.round(Transformation.transformX(m, (visible[0] + visible[2]) / 2, (visible[1] + visible[3]) / 2));
		int y = Math.round(Transformation.transformY(m, (visible[0] + visible[2]) / 2, (visible[1] + visible[3]) / 2));
		drag(outlineCanvas, x, y, x + 20, y + 10, 0);
		float[] moved = outline.getFeedbackObject(FeedbackRectangle.class).getRectangle();
		assertEquals(controller.getVisibleAreaBounds()[0], moved[0], 0.01);
		assertEquals(controller.getVisibleAreaBounds()[1], moved[1], 0.01);
		assertTrue(moved[0] > visible[0] && moved[1] > visible[1]);
	}

	@Test
	void zoomTextsFitToPageAndRevealRules() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			// The US locale fixes the decimal point used in the zoom texts.
			assertEquals("12.5%", controller.zoomToString(0.125f));
			assertEquals("150%", controller.zoomToString(1.5f));
			assertEquals(1.5f, controller.stringToZoom("150%"));
			// Text that cannot be parsed, or that gives a tiny zoom, returns the current zoom of
			// 1.
			assertEquals(1f, controller.stringToZoom("abc"), "unparsable text keeps the zoom");
			assertEquals(1f, controller.stringToZoom("0"), "a tiny zoom keeps the zoom");
		} finally {
			Locale.setDefault(locale);
		}

		DiagramController empty = controller(pies());
		empty.modifyZoom("200%");
		// An empty diagram has no bounds to fit, so the zoom stays at 2.
		empty.setFitToPageZoom();
		assertEquals(2f, empty.getZoom(), "fit to page of an empty diagram keeps the zoom");
		empty.getControl().getShell().dispose();

		controller.setFitToPageZoom();
		float[] visible = controller.getVisibleAreaBounds();
		// The fitted view must hold the union of both pies, 0..300 by 0..200.
		assertTrue(visible[0] <= 0 && visible[1] <= 0 && visible[2] >= 300 && visible[3] >= 200, "fits all: " + visible[2]);

		controller.resetScrollToOrigin();
		controller.modifyZoom("100%");
		controller.adjustScrollsToRectangle(new float[] { 500, 10, 600, 20 });
		controller.zoomOrScrollChanged();
		// Brought in by 200 (its right side on the visible one), then a third of the width, 400.
		assertArrayEquals(new float[] { 200 + 400 / 3f, 0 }, new float[] { controller.windowOrigin[0], controller.windowOrigin[1] }, 0.01f);
	}
}
