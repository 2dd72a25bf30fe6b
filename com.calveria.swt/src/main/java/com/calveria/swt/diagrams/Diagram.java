package com.calveria.swt.diagrams;

import com.calveria.swt.SwtResources;
import com.calveria.swt.actions.Action;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.graphics.GC;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;

/**
 * What a {@link DiagramController} shows and edits: elements built from a model, drawn in display
 * order (the last on top).
 */
public abstract class Diagram {

	protected Object model;

	protected List<Element> elements = new ArrayList<Element>();

	public Diagram(Object model) {
		this.model = model;
	}

	public Object getModel() {
		return model;
	}

	/** Elements in display order, the last one on top. */
	public List<Element> getElements() {
		// The live list is returned; changes made through it change what is drawn and hit-tested.
		return elements;
	}

	/** Rebuild the elements from the model. */
	public abstract void build();

	/** Class of the shared resources used to display this diagram. */
	public Class<? extends SwtResources> getSwtResourcesClass() {
		return SwtResources.class;
	}

	/** Prepare a new graphic context: antialiasing, then the settings of {@link #resetGc}. */
	public void initializeGc(GC gc, DisplayingContext context) {
		// Antialiasing is set only here, not in resetGc, so it stays on across resets.
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		resetGc(gc, context);
	}

	/** Put back the default colours, font, alpha and line settings. */
	public void resetGc(GC gc, DisplayingContext context) {
		SwtResources resources = context.getResources();
		gc.setForeground(resources.drawColor);
		gc.setBackground(resources.paperColor);
		gc.setFont(resources.standardFont);
		// 255 is fully opaque.
		gc.setAlpha(255);
		gc.setLineWidth(1);
		// A null dash array means solid lines.
		gc.setLineDash(null);
	}

	/** Fill the visible area with the paper colour, and draw the grid when it is visible. */
	public void displayBackground(GC gc, DisplayingContext context) {
		float[] area = context.getVisibleAreaBounds();
		// An empty or inverted visible area draws nothing at all.
		if (area[0] >= area[2] || area[1] >= area[3])
			return;
		// Whole units around the area, so that the zoomed paper covers every pixel of it.
		int x1 = (int) Math.floor(area[0]);
		int y1 = (int) Math.floor(area[1]);
		int x2 = (int) Math.ceil(area[2]);
		int y2 = (int) Math.ceil(area[3]);
		gc.setBackground(context.getResources().paperColor);
		gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
		if (context.isGridVisible()) {
			float[] grid = context.getGrid();
			gc.setForeground(context.getResources().getSystemColor(SWT.COLOR_GRAY));
			// Lines start at the first grid multiple at or after the area edge; for example a
			// spacing of 20 and a left edge of 35 give lines at 40, 60 and so on.
			for (float x = (float) Math.ceil(area[0] / grid[0]) * grid[0]; x <= area[2]; x += grid[0])
				gc.drawLine(Math.round(x), y1, Math.round(x), y2);
			for (float y = (float) Math.ceil(area[1] / grid[1]) * grid[1]; y <= area[3]; y += grid[1])
				gc.drawLine(x1, Math.round(y), x2, Math.round(y));
		}
		// Reset so the gray grid colour does not carry over to the elements.
		resetGc(gc, context);
	}

	public void displayElements(GC gc, DisplayingContext context) {
		for (Element element : elements) {
			// Each element starts from the default settings, so one element's colours or dash
			// cannot leak into the next.
			resetGc(gc, context);
			element.display(gc, context);
		}
		resetGc(gc, context);
	}

	/** Merged bounds of the elements; the null rectangle when there is none. */
	public float[] getElementsBounds(DisplayingContext context) {
		float[] bounds = new float[4];
		float[] elementBounds = new float[4];
		Geometry.setNullRectangle(bounds);
		for (Element element : elements) {
			element.getBounds(elementBounds, context);
			Geometry.rectangleMergeWithRectangle(bounds, elementBounds);
		}
		return bounds;
	}

	/** Actions offered when nothing is selected. */
	public List<Action> getActions(EditingContext context) {
		return new ArrayList<Action>();
	}

	/** Cursor shown over the given feedback object: a handle's own, else the default one. */
	public Cursor getDisplayableCursor(Displayable displayable, float[] point, EditingContext context) {
		if (displayable instanceof Handle)
			return ((Handle) displayable).getCursor(point, context);
		// null lets the control show its default cursor.
		return null;
	}

	/** Called at each step of a move of elements, for diagrams that move along. */
	public void move(int step, EditingContext context) {
	}

	/** Whether the selected element moves along with the clicked one. */
	public boolean canMoveElementWith(Element element, Element clickedElement, EditingContext context) {
		return true;
	}

	/** Whether another handle moves along with the clicked one. */
	public boolean canMoveHandleWith(Handle handle, Handle clickedHandle, EditingContext context) {
		return false;
	}

	/** Return the element that stands for the same model object as the given one, or null. */
	public Element findEquivalentElement(Element element) {
		// Identity is tried first, so an element still in the list is found even when its model is
		// null.
		for (Element each : elements) {
			if (each == element)
				return each;
		}
		Object elementModel = element.getModel();
		if (elementModel == null)
			return null;
		for (Element each : elements) {
			// Models are compared in display order; the first equal one wins.
			if (elementModel.equals(each.getModel()))
				return each;
		}
		return null;
	}
}
