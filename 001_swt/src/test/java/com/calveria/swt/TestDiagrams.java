package com.calveria.swt;

import com.calveria.swt.charts.PieChartElement;
import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.DiagramController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Diagrams and controllers for the tests, built as the editors build them. */
public class TestDiagrams {

	public static Display display() {
		return Display.getDefault();
	}

	/** A diagram of pies, one per rectangle; build() adds nothing, so the pies stay. */
	public static Diagram pies(float[]... rectangles) {
		Diagram diagram = new Diagram("model") {
			@Override
			public void build() {
			}
		};
		for (float[] rectangle : rectangles) {
			PieChartElement pie = new PieChartElement() {
				final Object model = "pie" + diagram.getElements().size();
				@Override
				public Object getModel() {
					return model;
				}
			};
			pie.setRectangle(rectangle);
			pie.setValues(1, 3);
			pie.setTexts("one <1>", "three & more");
			pie.setColors(display().getSystemColor(SWT.COLOR_RED), display().getSystemColor(SWT.COLOR_BLUE));
			diagram.getElements().add(pie);
		}
		return diagram;
	}

	/** A main view controller on a 400 x 300 canvas with scroll bars, in an open shell. */
	public static DiagramController controller(Diagram diagram) {
		Shell shell = new Shell(display());
		shell.setSize(420, 340);
		Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.H_SCROLL | SWT.V_SCROLL);
		canvas.setBounds(0, 0, 400, 300);
		DiagramController controller = new DiagramController(diagram, DiagramController.MAIN_VIEW, 1, canvas);
		controller.setActionExecuter(com.calveria.swt.actions.ActionExecuter.RawActionExecuter.instance);
		shell.open();
		flush();
		return controller;
	}

	/** Run the pending events. */
	public static void flush() {
		while (display().readAndDispatch()) {
		}
	}
}
