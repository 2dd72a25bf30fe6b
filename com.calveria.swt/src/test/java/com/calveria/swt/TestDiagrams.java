/*
 * Builds the fixtures the tests share. Pie diagrams rebuild fresh TestPie elements for the models
 * "pie0", "pie1" and so on. A controller runs on a real shell and canvas with an executer that
 * records action labels. Mouse and key events are faked by calling notifyListeners directly, so no
 * real input is needed. flush drains the event queue, so layout and paint run before a test sends
 * its own events.
 */
package com.calveria.swt;

import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.charts.PieChartElement;
import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.DiagramController;
import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.diagrams.displayable.FeedbackRectangle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Diagrams, controllers and events for the tests, built as the editors build them. */
public class TestDiagrams {

	public static Display display() {
		return Display.getDefault();
	}

	/** A pie with a model, its own actions, a hover frame and an optional balloon text. */
	public static class TestPie extends PieChartElement {
		public final Object model;
		public final List<Action> actions = new ArrayList<Action>();
		public String toolTip;

		/**
		 * The values 1 and 3 split the pie into quarters, 90 and 270 degrees. The texts hold <, >
		 * and & so that exports must escape them.
		 */
		public TestPie(Object model, float[] rectangle) {
			this.model = model;
			setRectangle(rectangle);
			setValues(1, 3);
			setTexts("one <1>", "three & more");
			setColors(Display.getDefault().getSystemColor(SWT.COLOR_RED), Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
		}

		@Override
		public Object getModel() {
			return model;
		}

		@Override
		public List<Action> getActions(EditingContext context) {
			// While the list is empty the inherited actions apply; adding any action replaces them
			// all.
			return actions.isEmpty() ? super.getActions(context) : actions;
		}

		@Override
		public void getSelectionFeedback(int reason, List<Displayable> result, EditingContext context) {
			// On hover enter a frame the size of the pie is added before the inherited feedback.
			if (reason == EditingContext.TYPE_HOVER_ENTER) {
				FeedbackRectangle hover = new FeedbackRectangle();
				hover.setRectangle(rectangle);
				result.add(hover);
			}
			super.getSelectionFeedback(reason, result, context);
		}

		@Override
		public boolean toolTipRequest(float[] point, EditingContext context) {
			// With no text set, the request is declined and no balloon is shown.
			if (toolTip == null)
				return false;
			context.showBalloon(toolTip);
			return true;
		}
	}

	/** A diagram of pies, one per rectangle; build() makes new pies for the same models. */
	public static TestDiagram pies(float[]... rectangles) {
		return new TestDiagram(rectangles);
	}

	public static class TestDiagram extends Diagram {
		public final List<Action> actions = new ArrayList<Action>();
		/**
		 * The rectangles are kept so that each build can make new pies for them.
		 */
		final float[][] rectangles;

		public TestDiagram(float[][] rectangles) {
			super("model");
			this.rectangles = rectangles;
			// Building in the constructor means the elements exist as soon as the diagram does.
			build();
		}

		@Override
		public void build() {
			// Clearing first lets build run again without doubling the pies.
			elements.clear();
			for (int i = 0; i < rectangles.length; i++)
				elements.add(new TestPie("pie" + i, rectangles[i]));
		}

		public TestPie pie(int i) {
			return (TestPie) elements.get(i);
		}

		@Override
		public List<Action> getActions(EditingContext context) {
			return actions;
		}
	}

	/** Runs the actions it is given, and keeps their labels. */
	public static class RecordingExecuter implements ActionExecuter {
		public final List<String> labels = new ArrayList<String>();

		@Override
		public void executeAction(Action action) {
			// The label is recorded before the action runs, so it stays in the list even if run
			// throws.
			labels.add(action.getLabel());
			action.run();
		}
	}

	/** A main view controller on a 400 x 300 canvas with scroll bars, in an open shell. */
	public static DiagramController controller(Diagram diagram) {
		Shell shell = new Shell(display());
		shell.setSize(420, 340);
		// The canvas has scroll bars, like the main editor view the controller drives.
		Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.H_SCROLL | SWT.V_SCROLL);
		canvas.setBounds(0, 0, 400, 300);
		DiagramController controller = new DiagramController(diagram, DiagramController.MAIN_VIEW, 1, canvas);
		controller.setActionExecuter(new RecordingExecuter());
		shell.open();
		// Flushing after open lets the shell's size and paint events run before any test event
		// arrives.
		flush();
		return controller;
	}

	public static RecordingExecuter executer(DiagramController controller) {
		return (RecordingExecuter) controller.getActionExecuter();
	}

	/** Run the pending events. */
	public static void flush() {
		// readAndDispatch returns false once the queue is empty, which ends the loop.
		while (display().readAndDispatch()) {
		}
	}

	/**
	 * The event goes straight to the widget's listeners; x and y are in the control's pixels.
	 */
	public static void send(Widget widget, int type, int x, int y, int button, int stateMask, int count) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = button;
		event.stateMask = stateMask;
		event.count = count;
		widget.notifyListeners(type, event);
	}

	public static void click(Control control, int x, int y, int stateMask) {
		send(control, SWT.MouseDown, x, y, 1, stateMask, 1);
		// The release carries BUTTON1 in its state mask because the button was down before it; the
		// press does not.
		send(control, SWT.MouseUp, x, y, 1, stateMask | SWT.BUTTON1, 1);
	}

	/** Press, move half way, move to the end and release the left button. */
	public static void drag(Control control, int x1, int y1, int x2, int y2, int stateMask) {
		send(control, SWT.MouseDown, x1, y1, 1, stateMask, 1);
		// Both moves have button 0 and BUTTON1 held, so the controller sees a drag. The midpoint
		// uses integer division: 50, 20 to 93, 27 passes through 71, 23.
		send(control, SWT.MouseMove, (x1 + x2) / 2, (y1 + y2) / 2, 0, stateMask | SWT.BUTTON1, 0);
		send(control, SWT.MouseMove, x2, y2, 0, stateMask | SWT.BUTTON1, 0);
		send(control, SWT.MouseUp, x2, y2, 1, stateMask | SWT.BUTTON1, 1);
	}

	/**
	 * Only keyCode is set; the character stays 0.
	 */
	public static void key(Control control, int type, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		control.notifyListeners(type, event);
	}
}
