package com.calveria.swt.diagrams.displayable;

import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.graphics.Color;

/**
 * Displayable object that shows a temporary rectangle. Used as a feedback object when creating a new rectangle.
 */
public class FeedbackRectangle implements Displayable
 {
	/** Start point of the rectangle (usually, the mouse down point). */
	protected float[] point1=new float[2]; 

	/** Second point of the rectangle, moved while editing. */
	protected float[] point2=new float[2]; 

	/** Rectangle coordinates built from 'point1' and 'point2', sorted so that min coordinates come first. */
	protected float[] rectangle=new float[4]; 

	/** Rectangle color. */
	public Color color=null;
	
	/** Width of the rectangle lines. */
	public int lineWidth=1;
	
	/** The way to draw lines. */
	public int[] lineDash=null;
	
    public FeedbackRectangle()
     {
     }
    
	/**
	 * @return the point1
	 */
	public float[] getPoint1()
	 {
		return point1;
	 }

	/**
	 * @return the point2
	 */
	public float[] getPoint2()
	 {
		return point2;
	 }

	/**
	 * @return the rectangle (sorted min and max points)
	 */
	public float[] getRectangle()
	 {
		return rectangle;
	 }

	/**
	 * @param initialPoint the point1 to set
	 */
	public void setPoint1(float[] initialPoint)
	 {
		Geometry.copyPoints(initialPoint,point1);
		updateRectangle();
	 }

	/**
	 * @param currentPoint the point2 to set
	 */
	public void setPoint2(float[] currentPoint)
	 {
		Geometry.copyPoints(currentPoint,point2);
		updateRectangle();
	 }

	/**
	 * @param rectangle the rectangle to set
	 */
	public void setRectangle(float[] rectangle)
	 {
		// The rectangle is read as xmin,ymin,xmax,ymax into the two points; updateRectangle sorts
		// them again, so unsorted input is also accepted.
		point1[0]=rectangle[0];
		point1[1]=rectangle[1];
		point2[0]=rectangle[2];
		point2[1]=rectangle[3];
		updateRectangle();
	 }

	/**
	 * Computes the best rectangle (minimum and maximum points) that can be
	 * built with 'point1' and 'point2' and store it into 'rectangle'.
	 */
	protected void updateRectangle()
	 {
		rectangle[0]=Math.min(point1[0],point2[0]);
		rectangle[1]=Math.min(point1[1],point2[1]);
		rectangle[2]=Math.max(point1[0],point2[0]);
		rectangle[3]=Math.max(point1[1],point2[1]);
	 }

	@Override
    public void getBounds(float[] boundingRectangle,DisplayingContext context)
     {
        // Only the sorted rectangle is copied, then grown by 10 on each side.
        Geometry.copyPoints(rectangle,boundingRectangle);
        Geometry.expandRectangle(boundingRectangle,10,10);
     }
    
    @Override
    public void display(GC gc,DisplayingContext context)
     {
        gc.setLineWidth(lineWidth);
        if (color!=null) gc.setForeground(color);
        int[] oldLineDash=gc.getLineDash();
        gc.setLineDash(lineDash);
        
        float[] tr=context.getTransformationMatrix();
        float x=Transformation.transformX(tr,rectangle[0],rectangle[1]);
    	float y=Transformation.transformY(tr,rectangle[0],rectangle[1]);
        // Width and height go through the vector transform, so translation does not move them;
        // only scale affects them.
        float w=Transformation.vectorTransformX(tr,rectangle[2]-rectangle[0],rectangle[3]-rectangle[1]);
        float h=Transformation.vectorTransformY(tr,rectangle[2]-rectangle[0],rectangle[3]-rectangle[1]);

        gc.drawRectangle(Math.round(x),Math.round(y),Math.round(w),Math.round(h));
        
        gc.setLineDash(oldLineDash);
     }

	/**
	 * The point2 of the rectangle is moved.
	 * 
	 * @param newPoint New coordinates of the current point.
	 * @param step Editing step. -1 when finished, 1 when started, other values while moving.
	 * @param context Context for editing.
	 */
	public void manageMoveOfPoint2(float[] newPoint,int step,EditingContext context)
	 {
		switch (step)
		 {
		 // Removing the rectangle and repainting its last area erases the feedback when editing
		 // ends.
		 case -1:
			context.getFeedbackObjects().remove(this); 
			context.invalidate(this); 
			break;
		 case 1:
			setPoint2(newPoint);
			context.getFeedbackObjects().add(this);
			context.invalidate(this); 
			break;
		 // setPoint2 changes the bounds, so the area is invalidated both before and after the
		 // move.
		 default:
			context.invalidate(this); 
			setPoint2(newPoint);
			context.invalidate(this);
		 }
     }
 }
