/*
 * Tests how the controller's tool manager builds the zoom toolbar and the selection-dependent
 * toolbar, and how zoom, scrolling and grid state answer to them, by firing SWT events on a real
 * shell. Each test gets fresh fields: a diagram of two pies, a controller on it and that
 * controller's canvas control. Tool items are driven by flipping their selection and firing
 * SWT.Selection. Wheel and click events go to the canvas, and the controller's state is then read
 * back. The default locale is saved so that a test may switch it and the teardown can restore it.
 */
package com.calveria.swt.diagrams;

import static com.calveria.swt.TestDiagrams.click;
import static com.calveria.swt.TestDiagrams.controller;
import static com.calveria.swt.TestDiagrams.pies;
import static com.calveria.swt.TestDiagrams.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.TestDiagrams.TestDiagram;
import com.calveria.swt.actions.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ToolManagerTest {

	/**
	 * Whether the arrays are read as corners or as origin plus size, (150, 75) falls inside both
	 * boxes and (380, 280) outside both, which the selection test's two clicks rely on.
	 */
	TestDiagram diagram = pies(new float[] { 0, 0, 200, 100 }, new float[] { 100, 50, 300, 200 });
	DiagramController controller = controller(diagram);
	Control canvas = controller.getControl();
	/**
	 * Saved so that closeShell can undo the switch to the US locale made in the zoom test.
	 */
	Locale locale = Locale.getDefault();

	@AfterEach
	void closeShell() {
		// Disposing the shell also disposes its children, including the cool bars the tests create
		// on it.
		canvas.getShell().dispose();
		Locale.setDefault(locale);
	}

	/**
	 * Matches the exact tooltip text; findFirst().get() throws NoSuchElementException when no item
	 * has it, so a missing tool fails the test at the lookup.
	 */
	private ToolItem item(ToolBar toolBar, String toolTip) {
		return Arrays.stream(toolBar.getItems()).filter(i -> toolTip.equals(i.getToolTipText())).findFirst().get();
	}

	/**
	 * Acts like a user click on a check item: the selection is toggled before the Selection event,
	 * as SWT does, so the listener reads the new state.
	 */
	private void select(ToolItem item) {
		item.setSelection(!item.getSelection());
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void zoomToolbarComboWheelScrollAndGridTools() {
		// Fixes the locale so that the label and percentage texts compared below do not vary with
		// the machine.
		Locale.setDefault(Locale.US);
		CoolBar coolBar = new CoolBar(canvas.getShell(), SWT.HORIZONTAL);
		// The six actions become tool items in this order, and the zoom combo is expected as the
		// toolbar's first child, ahead of them.
		controller.getToolManager().createZoomToolbar(coolBar, List.of(controller.getZoomInAction(), controller.getZoomOutAction(),
			controller.getFitToPageAction(), controller.getAutoFitToPageAction(), controller.getShowGridAction(),
			controller.getSnapToGridAction()), SWT.HORIZONTAL);
		ToolBar toolBar = (ToolBar) coolBar.getItem(0).getControl();
		Combo combo = (Combo) toolBar.getChildren()[0];
		// The fit choice is the combo's last entry.
		assertEquals("Fit To Page", combo.getItem(combo.getItemCount() - 1));

		// Zoom In from 1 gives 1.25, shown as "125%". Zoom Out then comes back to 1 within a
		// tolerance.
		select(item(toolBar, "Zoom In"));
		assertEquals(1.25f, controller.getZoom());
		assertEquals("125%", combo.getText());
		select(item(toolBar, "Zoom Out"));
		assertEquals(1f, controller.getZoom(), 0.0001f);

		// Combo entry 2 is expected to set zoom 2.
		combo.select(2);
		combo.notifyListeners(SWT.Selection, new Event());
		assertEquals(2f, controller.getZoom());
		// Enter applies the typed text. "40" sets 0.4; the unparsable text that follows leaves 0.4
		// and puts "40%" back in the combo.
		for (String typed : new String[] { "40", "not a number" }) {
			combo.setText(typed);
			Event enter = new Event();
			enter.character = '\r';
			combo.notifyListeners(SWT.KeyDown, enter);
		}
		assertEquals(0.4f, controller.getZoom(), 0.0001f);
		assertEquals("40%", combo.getText());

		// A Control-modified wheel event with count 3 at (10, 10) raises the zoom from 0.4 to 0.5.
		send(canvas, SWT.MouseWheel, 10, 10, 0, SWT.CONTROL, 3);
		assertEquals(0.5f, controller.getZoom(), 0.0001f);

		// AutoFit disables the one-shot Fit To Page item and fits the view so that the visible
		// area spans at least 300 by 200.
		select(item(toolBar, "AutoFit"));
		assertTrue(controller.isAutoFitToPage());
		assertFalse(item(toolBar, "Fit To Page").getEnabled(), "grayed while AutoFit is on");
		float[] visible = controller.getVisibleAreaBounds();
		assertTrue(visible[2] >= 300 && visible[3] >= 200, "the whole diagram shows");

		// Each grid item toggles its own flag; after the single Snap To Grid click, isGridEnabled
		// is expected to be false.
		select(item(toolBar, "Show Grid"));
		assertTrue(controller.isGridVisible());
		select(item(toolBar, "Snap To Grid"));
		assertFalse(controller.isGridEnabled());
	}

	@Test
	void scrollBarsAndShiftWheelMoveTheWindow() {
		// The scroll totals are captured once here, before the diagram is changed further down.
		controller.modifyZoom("200%");
		ScrollBar hBar = ((Scrollable) canvas).getHorizontalBar();
		float[] total = controller.getTotalBoundsForScrolling();
		// A bar value of 50 puts the visible left edge 50 units past the left of the scroll
		// bounds; the vertical bar does the same with 30.
		hBar.setSelection(50);
		hBar.notifyListeners(SWT.Selection, new Event());
		assertEquals(total[0] + 50, controller.getVisibleAreaBounds()[0], 0.01);

		ScrollBar vBar = ((Scrollable) canvas).getVerticalBar();
		vBar.setSelection(30);
		vBar.notifyListeners(SWT.Selection, new Event());
		assertEquals(controller.getTotalBoundsForScrolling()[1] + 30, controller.getVisibleAreaBounds()[1], 0.01);

		// The wheel step below is measured from the visible x read just after this move, not from
		// the bar value set earlier.
		diagram.pie(0).setRectangle(new float[] { -300, 0, -100, 100 }); // moved since the bars were set
		float before = controller.getVisibleAreaBounds()[0];
		// Shift with a negative wheel count scrolls sideways, moving the left edge right by
		// exactly one horizontal bar increment.
		send(canvas, SWT.MouseWheel, 10, 10, 0, SWT.SHIFT, -3);
		// These are the bounds captured before the move, and they already start left of zero.
		assertTrue(total[0] < 0);
		assertEquals(before + hBar.getIncrement(), controller.getVisibleAreaBounds()[0], 0.01, "wheel down scrolls right by one step");
	}

	@Test
	void selectionToolbarFollowsTheSelection() {
		// Collects runs of the pie's Paint action, which shows that pressing the toolbar button
		// invokes it.
		List<String> ran = new ArrayList<String>();
		// The diagram owns Export and the second pie owns Paint; the toolbar shows the actions of
		// whatever is selected.
		diagram.actions.add(new Action.Stub("Export"));
		diagram.pie(1).actions.add(new Action.Stub("Paint") {
			@Override
			public void run() {
				ran.add("Paint");
			}
		});
		CoolBar coolBar = new CoolBar(canvas.getShell(), SWT.HORIZONTAL);
		// With nothing selected, the toolbar starts with the diagram's own actions.
		controller.getToolManager().createSelectionDependentToolbar(coolBar, SWT.HORIZONTAL);
		ToolBar toolBar = (ToolBar) coolBar.getItem(0).getControl();
		assertEquals("Export", toolBar.getItem(0).getText());

		// Clicking (150, 75) selects the second pie, which leaves the single Paint item; selecting
		// that item runs Paint once.
		click(canvas, 150, 75, 0);
		assertEquals(1, toolBar.getItemCount());
		select(toolBar.getItem(0));
		assertEquals(List.of("Paint"), ran);
		// A click on empty space at (380, 280) clears the selection, and Export returns.
		click(canvas, 380, 280, 0);
		assertEquals("Export", toolBar.getItem(0).getText());
	}
}
