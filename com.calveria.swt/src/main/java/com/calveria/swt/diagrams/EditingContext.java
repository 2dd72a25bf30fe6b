package com.calveria.swt.diagrams;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public interface EditingContext extends DisplayingContext {

	/**
	 * Reason codes passed to hit testing and selection feedback.
	 */
	public static final int TYPE_CLICK = 0;
	public static final int TYPE_HOVER_ENTER = 1;
	public static final int TYPE_HOVER_EXIT = 2;
	public static final int TYPE_PERMANENT = 3;

	public boolean isGridEnabled();

	/**
	 * Apply grid to point coordinates for moving.
	 */
	public void applyGrid(float[] point);

	/**
	 * Apply half grid to point coordinates for resizing.
	 */
	public void applyHalfGrid(float[] point);

	public float getZoom();

	/**
	 * Zoom is already applied.
	 */
	public void invalidateRectangle(float[] rectangle);

	/**
	 * Calculate zoom and invalidate.
	 */
	public void invalidate(Displayable displayable);

	public List<Displayable> getFeedbackObjects();

	public <T> T getFeedbackObject(Class<T> type);

	/**
	 * Called with mark 0 upon every update, and 1 once at the end of the lasso.
	 */
	public void manageLassoSelection(int mark);

	public void setSelectedElements(Collection<Element> selected);

	public Set<Element> getTouchedElements();

	public List<Element> getMovingElements();

	/**
	 * Return any element under given point.
	 */
	public Element findElementUnder(float[] point);

	/**
	 * Return any element is of given class under given point.
	 * 
	 * @return element of given class or null
	 * @param point diagram coordinates of point to find element under
	 * @param type class of element to be found
	 */
	public <T> T findElementUnder(float[] point, Class<T> type);

	/**
	 * Return last state mask of modifier keys
	 * when left mouse key was pressed (0 otherwise).
	 * @see org.eclipse.swt.SWT
	 */
	public int getLastMouseDownStateMask();

	/**
	 * Return the button of the last mouse down event.
	 */
	public int getLastMouseDownButton();

	public ToolManager getToolManager();

	public float[] getMousePoint();

	public float[] getClickedMousePoint();

	public Control getControl();

	public void showBalloon(String message);

	/**
	 * Show a balloon with specified properties.
	 * Pass null point to align it at top left corner
	 * of current view with 10 pixels padding. 
	 */
	public void showBalloon(Image image, String message, Color fgColor, Color bgColor, float[] point);

	public Object getEmbeddingEditor();

}
