/*
 * Defines diagram handles: small hit areas owned by an Element, each with a type code and an
 * index, and a Stub base class that keeps a world-coordinate anchor together with an offset and a
 * size in screen units. The bounds and the handle point are recomputed from the current display
 * matrix on every call, so the handle keeps the same screen size at any zoom. The handle itself
 * answers hit tests, cursor choice and tool tips. Clicks and drags go back to the owning Element
 * with the handle as argument, and the element can tell handles apart by type and index.
 */
package com.calveria.swt.diagrams;

import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;

public interface Handle extends Displayable
{
	/**
	 * Type codes returned by getType. getCursor picks its cursor from MOVE_BOX,
	 * MOVE_CONNECTION_VERTEX and CREATE_CONNECTION_POINT, and every other code,
	 * MOVE_CONNECTION_EDGE included, gets the hand cursor.
	 */
	public static final int MOVE_BOX = 100;
	public static final int MOVE_CONNECTION_VERTEX = 101;
	public static final int MOVE_CONNECTION_EDGE = 102;
	public static final int CREATE_CONNECTION_POINT = 200;
	
	/**
	 * A shared empty list for elements that have no handles; it is immutable, so adding to it
	 * throws UnsupportedOperationException.
	 */
	public static final List<Handle> noHandles = Collections.emptyList();
	
	public Element getElement();                       
	public int getType();
	public int getIndex();
	public boolean hitTesting(float[] detectionPoint, EditingContext editingContext);
	public float[] getPoint(DisplayingContext displayingContext);
	
	public void setIndex(int index);
	public void setType(int type);
	
	/**
	 * A handle is identified by its owner, type and index; Stub compares the owner by reference.
	 */
	public boolean sameAs(Handle otherHandle);
	
	/** Called when a handle has been selected on a diagram. */
	public abstract void click(float[] detectionPoint, EditingContext editingContext);
	public abstract void move(float[] newPoint, int phase, EditingContext editingContext);
	public abstract boolean toolTipRequest(float[] detectionPoint, EditingContext editingContext);
	
	/** Return the cursor for this handle */
	public abstract Cursor getCursor(float[] detectionPoint, EditingContext editingContext);
	
	public static abstract class Stub implements Handle
	{
		/** Basic data of handle */
		protected Element element;   // handle owner
		protected int type;          // handle type
		protected int index;         // handle index
		protected String toolTipText;
		
		/** Position in world coordinates, offset and size in screen units */
		protected float x;
		protected float y;
		protected float screenOffsetX;
		protected float screenOffsetY;
		protected float screenWidth;
		protected float screenHeight;
		
		public Element getElement()
		{
			return element;
		}
	
		public int getType()
		{
			return type;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		public String getToolTipText()
		{
			return toolTipText;
		}
		
		public void setType(int t)
		{
			type = t;
		}
		
		public void setIndex(int i)
		{
			index = i;
		}
		
		public void setToolTipText(String tt)
		{
			toolTipText = tt;
		}
		
		/**
		 * Get handle point in world coordinates
		 * @return (float[]) World coordinates of handle
		 */
		public float[] getPoint(DisplayingContext displayingContext)
		{
			// The screen offset is mapped back to world units through the inverse of the display
			// matrix, as a vector only, as getBounds does.
			float[] transformation = displayingContext.getTransformationMatrix();
			
			return new float[] {
				x + Transformation.vectorInverseTransformX(transformation, screenOffsetX, screenOffsetY),
				y + Transformation.vectorInverseTransformY(transformation, screenOffsetX, screenOffsetY)
			};
		}

		/**
		 * Fills bounds, which must hold at least four floats: indexes 0 and 1 get one corner and
		 * indexes 2 and 3 the opposite corner. dx and dy are the screen width and height turned
		 * into world lengths, and the rectangle is centred on the anchor plus the converted
		 * offset. For example, if the inverse matrix halves vectors and there is no offset, a
		 * screenWidth of 8 gives dx 4, so bounds[0] is x - 2 and bounds[2] is x + 2.
		 */
		public void getBounds(float[] bounds, DisplayingContext displayingContext)
		{
			float[] transformation = displayingContext.getTransformationMatrix();
			
			float dx = Transformation.vectorInverseTransformX(transformation, screenWidth, 0);
			float dy = Transformation.vectorInverseTransformY(transformation, 0, screenHeight);
			
			bounds[0] = x + Transformation.vectorInverseTransformX(transformation, screenOffsetX, 0) - dx / 2;
			bounds[1] = y + Transformation.vectorInverseTransformY(transformation, 0, screenOffsetY) - dy / 2;
			bounds[2] = bounds[0] + dx;
			bounds[3] = bounds[1] + dy;
		}
		
		/**
		 * Return true if a (real) point is in the bounds of this handle.
		 * @param detectionPoint (float[])
		 * @return (boolean)
		 */
		public boolean hitTesting(float[] detectionPoint, EditingContext editingContext)
		{
			// getBounds takes the EditingContext as its DisplayingContext, so hits are tested
			// against the rectangle for the current display matrix.
			float[] rect = new float[4];
			
			getBounds(rect, editingContext);
			
			return Geometry.rectangleContainsPoint(rect, detectionPoint);
		}
		
		public boolean sameAs(Handle otherHandle)
		{
			// Two distinct handle objects count as the same when they have the same owner, type
			// and index.
			if(element == otherHandle.getElement() && type == otherHandle.getType() && index == otherHandle.getIndex())
				return true;
			
			return false;
		}
		
		public void click(float[] detectionPoint, EditingContext editingContext)
		{
			// A handle without an owner ignores clicks, and move below does the same.
			if(element != null)
				element.click(this, detectionPoint, editingContext);
		}
		
		public void move(float[] newPoint, int phase, EditingContext editingContext)
		{
			if(element != null)
				element.move(this, newPoint, phase, editingContext);
		}
		
		public boolean toolTipRequest(float[] detectionPoint, EditingContext editingContext)
		{
			// Show the tool tip text in a balloon
			if(toolTipText != null)
			{
				// Returns true only when a balloon was shown; with no text set, it returns false
				// and shows nothing.
				editingContext.showBalloon(toolTipText);
				return true;
			}
			
			return false;
		}
		
		/** Return the cursor depending on handle type and index */
		public Cursor getCursor(float[] detectionPoint, EditingContext editingContext)
		{
			// Box handles with an index from 0 to 7 get a resize cursor, and indexes four apart
			// share a direction: 0 and 4 horizontal, 2 and 6 vertical, and 1/5 and 3/7 the two
			// diagonals. Any other box index gets the move-all cursor.
			if(type == Handle.MOVE_BOX)
			{
				switch (index)
				{
					case 0 :
					case 4 :
						return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZEWE);

					case 1 :
					case 5 :
						return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZENWSE);

					case 2 :
					case 6 :
						return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZENS);

					case 3 :
					case 7 :
						return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZENESW);

					default:
						return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZEALL);
				}
			}
			else if(type == Handle.MOVE_CONNECTION_VERTEX)
			{
				return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZEALL); 
			}
			else if(type == Handle.CREATE_CONNECTION_POINT)
			{
				return editingContext.getResources().getSystemCursor(SWT.CURSOR_SIZEALL); 
			}
			
			return editingContext.getResources().getSystemCursor(SWT.CURSOR_HAND);
		}
		
		public String toString()
		{
			// For example, a subclass named X with type 100 and index 3 prints as "X 100 3 "
			// followed by the element's string form.
			return new StringBuilder(getClass().getSimpleName()).append(' ').append(type).append(' ').append(index).append(' ').append(element).toString();
		}
	}
}
