/*
 * Base for chart elements that occupy one rectangle held as two corner points {x1, y1, x2, y2}.
 * Bounds, reference point, hit testing, handles and dragging all read or change that single array,
 * so it must be set through setRectangle before any of them run.
 */
package com.calveria.swt.charts;

import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.diagrams.Handle;
import com.calveria.swt.diagrams.displayable.SimpleHandle;
import com.calveria.swt.geometry.Geometry;

import java.util.List;

public abstract class AbstractChartElement extends Element.Stub implements Element {

	protected float[] rectangle;

	public float[] getRectangle() {
		return rectangle;
	}
	/**
	 * Keeps the caller's array itself, so later changes made by move show through to whoever
	 * passed it in.
	 */
	public void setRectangle(float[] rectangle) {
		this.rectangle = rectangle;
	}

	public float[] getReferencePoint() {
		return Geometry.getPoint(rectangle, 0);
	}

	public void getBounds(float[] boundingRectangle, DisplayingContext context) {
		Geometry.copyPoints(rectangle, boundingRectangle);
	}

	/**
	 * Replaces Stub's reason-filtered version, so the geometry test runs for every reason value; a
	 * null detectionPoint means a lasso test against detectionRectangle.
	 */
	public void hitTesting(float[] detectionPoint, float[] detectionRectangle, int type, List<Element> resultList, EditingContext context) {
		if (detectionPoint == null) {
			if (Geometry.rectangleIntersectsRectangle(rectangle, detectionRectangle))
				resultList.add(this);
		} else {
			if (Geometry.rectangleContainsPoint(rectangle, detectionPoint))
				resultList.add(this);
		}
	}

	public void getSelectionFeedback(List<Displayable> result, EditingContext context) {
		SimpleHandle.createRectangleHandles(this, rectangle, true, true, result);
	}

	public void move(Handle handle, float[] point, int step, EditingContext context) {
		context.applyGrid(point);
		// Invalidating both before and after the change repaints the old area and the new one.
		context.invalidate(this);
		if (handle == null) {
			// Without a handle, every point is shifted so that the first corner lands on the
			// snapped point.
			Geometry.translatePointsBy(rectangle, point[0] - rectangle[0], point[1] - rectangle[1]);
		} else {
			Geometry.moveRectanglePointTo(rectangle, point[0], point[1], handle.getIndex(), 1, 1);
		}
		context.invalidate(this);
	}
	
}
