/*
 * Interface for diagram elements covering drawing, model access, reference point, selection
 * feedback, hit testing, clicks, moves, actions and tool tips. Stub supplies defaults in which the
 * reason-taking methods pass on to simpler overloads only for EditingContext.TYPE_CLICK, so
 * subclasses usually override those overloads.
 */
package com.calveria.swt.diagrams;

import com.calveria.swt.actions.Action;
import com.calveria.swt.graphics.GC;

import java.util.List;

public interface Element extends Displayable {

	Object getModel();

	Object getModel2();

	float[] getReferencePoint();

	void getSelectionFeedback(int reason, List<Displayable> result, EditingContext context);

	void hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, int reason, List<Element> resultList, EditingContext context);

	void click(Handle handle, float[] point, EditingContext context);

	void move(Handle handle, float[] point, int sameCounter, EditingContext context);

	/**
	 * Actions available for this element.
	 */
	public List<Action> getActions(EditingContext context);

	public boolean toolTipRequest(float[] point, EditingContext context);

	/**
	 * Subclasses must provide getReferencePoint; every other method has a default that draws
	 * nothing, shows no handles and is never hit.
	 */
	public abstract class Stub implements Element {

		public Object getModel() {
			return null;
		}

		public Object getModel2() {
			return null;
		}

		public abstract float[] getReferencePoint();

		public void display(GC gc, DisplayingContext context) {
		}

		/**
		 * Hover and permanent reasons add no feedback here; only a click reason collects handles.
		 */
		public void getSelectionFeedback(int reason, List<Displayable> result, EditingContext context) {
			if (reason == EditingContext.TYPE_CLICK) {
				getSelectionFeedback(result, context);
			}
		}

		public void getSelectionFeedback(List<Displayable> result, EditingContext context) {
			for (Handle handle : getHandles(context))
				result.add(handle);
		}

		public List<Handle> getHandles(EditingContext context) {
			return Handle.noHandles;
		}

		public void hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, int reason, List<Element> resultList, EditingContext context) {
			if (reason == EditingContext.TYPE_CLICK) {
				hitTesting(detectionPoint, selectionAreaRectangle, resultList, context);
			}
		}

		/**
		 * Hit testing chains the reason check, this list overload, and then the boolean overload,
		 * which returns false unless overridden.
		 */
		public void hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, List<Element> resultList, EditingContext context) {
			if (hitTesting(detectionPoint, selectionAreaRectangle, context)) {
				resultList.add(this);
			}
		}

		public boolean hitTesting(float[] detectionPoint, float[] selectionAreaRectangle, EditingContext context) {
			return false;
		}

		public void click(Handle handle, float[] point, EditingContext context) {
		}

		public void move(Handle handle, float[] point, int sameCounter, EditingContext context) {
		}

		/**
		 * Elements without actions of their own offer the diagram's actions.
		 */
		public List<Action> getActions(EditingContext context) {
			return context.getDiagram().getActions(context);
		}

		public boolean toolTipRequest(float[] point, EditingContext context) {
			return false;
		}

		/**
		 * A PieChartElement, whose getModel stays null, prints as "PieChartElement (null)".
		 */
		public String toString() {
			return new StringBuilder()
				.append(this.getClass().getSimpleName())
				.append(" ")
				.append(getModel() != null ? getModel().toString() : "(null)")
				.toString();
		}
	}

}
