/*
 * Tests a concrete diagram editor in an open shell. The model is a list of names, and the diagram
 * rebuilds one pie per name from that list. Each pie offers a raw "Count" action, which records
 * its name in ran, and an "Add" action, which appends to the model. The tests cover the toolbar
 * over the canvas, the selection published to listeners, how each execution model runs, and the
 * outline page following the editor's zoom. JUnit creates a new instance for each test, so every
 * test gets fresh lists, a fresh shell and a fresh editor.
 */
package com.calveria.swt.diagrams.rcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calveria.swt.actions.Action;
import com.calveria.swt.charts.PieChartElement;
import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.DiagramController;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.diagrams.displayable.FeedbackRectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AbstractDiagramEditorTest {

	/** The model: names, one pie each; each pie offers actions on its name. */
	List<String> names = new ArrayList<String>(List.of("a", "b"));
	List<String> ran = new ArrayList<String>();

	class NamePie extends PieChartElement {
		final String name;

		NamePie(String name, int i) {
			this.name = name;
			// The pies sit side by side, 100 wide with a gap of 10: index 0 gets {10, 10, 110, 90}
			// and index 1 gets {120, 10, 220, 90}.
			setRectangle(new float[] { 10 + 110 * i, 10, 110 + 110 * i, 90 });
			setValues(1, 2);
			setTexts("x", "y");
			setColors(Display.getDefault().getSystemColor(SWT.COLOR_RED));
		}

		@Override
		public Object getModel() {
			return name;
		}

		@Override
		public List<Action> getActions(EditingContext context) {
			// Marked to extend to secondary selections and run with EXEC_RAW, so one execution
			// reaches every selected pie.
			return List.of(new Action.Stub("Count", null, Action.STYLE_BUTTON | Action.STYLE_EXTENDS_TO_SECONDARY_SELECTIONS) {
				@Override
				public void run() {
					ran.add(name);
				}

				@Override
				public int getExecutionModel() {
					return EXEC_RAW;
				}
			}, new Action.Stub("Add") {
				@Override
				public void run() {
					names.add(name + "+");
				}
			});
		}
	}

	Diagram diagram = new Diagram(names) {
		@Override
		public void build() {
			elements.clear();
			for (String name : names)
				elements.add(new NamePie(name, elements.size()));
		}
	};

	Shell shell = new Shell(Display.getDefault());

	AbstractDiagramEditor editor = new AbstractDiagramEditor() {
		@Override
		protected Diagram createDiagram() {
			// Built before it is handed over, so the editor starts with the pies "a" and "b".
			diagram.build();
			return diagram;
		}
	};

	{
		shell.setSize(500, 300);
		editor.createPartControl(shell);
		shell.open();
	}

	DiagramController controller = editor.getDiagramController();

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	private Action action(Element element, String label) {
		// get() throws when no action has the label, which fails the test.
		return element.getActions(controller).stream().filter(a -> a.getLabel().equals(label)).findFirst().get();
	}

	@Test
	void zoomAndSelectionToolbarsOverTheCanvas() {
		ToolBar zoom = (ToolBar) editor.coolBar.getItem(0).getControl();
		assertEquals(List.of("Zoom In", "Zoom Out", "Fit To Page", "AutoFit", "Show Grid", "Snap To Grid"),
			Arrays.stream(zoom.getItems()).map(ToolItem::getToolTipText).filter(t -> t != null).toList());
	}

	@Test
	void publishesTheSelectedElementsModels() {
		List<IStructuredSelection> published = new ArrayList<IStructuredSelection>();
		editor.addSelectionChangedListener(e -> published.add((IStructuredSelection) e.getSelection()));
		controller.setSelectedElements(diagram.getElements());
		// Exactly one event, carrying both models in display order.
		assertEquals(List.of(List.of("a", "b")), published.stream().map(IStructuredSelection::toList).toList());
		assertSame(published.get(0), editor.getSelection());
	}

	@Test
	void rawExecutionExtendsToTheOtherSelectedElements() {
		controller.setSelectedElements(diagram.getElements());
		// Executed once, from the primary selection only, yet ran ends up holding both names.
		editor.executeAction(action(controller.getPrimarySelection(), "Count"));
		assertEquals(List.of("a", "b"), ran);
	}

	@Test
	void transactionalExecutionRebuildsTheDiagramAndKeepsTheSelection() {
		Element b = diagram.getElements().get(1);
		controller.setSelectedElements(List.of(b));
		// The model becomes a, b, b+, and the rebuild makes three new pies. The selection is
		// carried over by model equality, as Diagram.findEquivalentElement does, so "b" maps to
		// the new pie at index 1.
		editor.executeAction(action(b, "Add"));
		assertEquals(3, diagram.getElements().size());
		Element rebuilt = controller.getPrimarySelection();
		assertNotSame(b, rebuilt);
		assertEquals("b", rebuilt.getModel());
		assertSame(diagram.getElements().get(1), rebuilt);
	}

	@Test
	void outlinePageControllerFollowsTheEditors() {
		DiagramContentOutlinePage page = (DiagramContentOutlinePage) editor.getAdapter(IContentOutlinePage.class);
		page.createControl(shell);
		// At 50% the visible area changes, and the outline's feedback rectangle must track it.
		controller.modifyZoom("50%");
		assertArrayEquals(controller.getVisibleAreaBounds(),
			page.outlineDiagramController.getFeedbackObject(FeedbackRectangle.class).getRectangle());
	}
}
