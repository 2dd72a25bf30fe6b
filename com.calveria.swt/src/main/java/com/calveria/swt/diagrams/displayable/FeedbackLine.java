package com.calveria.swt.diagrams.displayable;

import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.graphics.Color;

/**
 * Displayable object that shows a temporary line. Used as a feedback object when creating a new line.
 */
public class FeedbackLine implements Displayable
 {
	/** Start point of the line. */
	public float[] sourcePoint=new float[2]; 
    
	/** End point of the line. */
	public float[] targetPoint=new float[2]; 

	/** Line color. */
	public Color color=null;
	
	/** Width of the line being edited. */
	public int lineWidth=1;
	
	/** The way to draw the line. */
	public int[] lineDash=null;
	
    public FeedbackLine()
     {
     }
    
    /**
     * Both points start at the same place, so the line has zero length until the target is first
     * moved.
     */
    public FeedbackLine(float[] point)
     {
        Geometry.copyPoints(point,sourcePoint);
        Geometry.copyPoints(point,targetPoint);
     }
    
    @Override
    public void display(GC gc,DisplayingContext context)
     {
        // The foreground color is only set when one is given, so a null color draws with the color
        // already on the gc.
        gc.setLineWidth(lineWidth);
        if (color!=null) gc.setForeground(color);
        // The caller's dash pattern is put back after drawing; the line width and color are left
        // as set here.
        int[] oldLineDash=gc.getLineDash();
        gc.setLineDash(lineDash);
        float[] tr=context.getTransformationMatrix();
        float x1=Transformation.transformX(tr,sourcePoint[0],sourcePoint[1]);
        float y1=Transformation.transformY(tr,sourcePoint[0],sourcePoint[1]);
        float x2=Transformation.transformX(tr,targetPoint[0],targetPoint[1]);
        float y2=Transformation.transformY(tr,targetPoint[0],targetPoint[1]);
        gc.drawLine(Math.round(x1),Math.round(y1),Math.round(x2),Math.round(y2));
        gc.setLineDash(oldLineDash);
     }

    /**
     * Both points are merged in model coordinates, then the box is grown by 10 on each side, so
     * the line width and the rounding stay inside the repainted area.
     */
    @Override
    public void getBounds(float[] boundingRectangle,DisplayingContext context)
     {
        Geometry.rectangleMergeWithPoint(boundingRectangle,sourcePoint);
        Geometry.rectangleMergeWithPoint(boundingRectangle,targetPoint);
        Geometry.expandRectangle(boundingRectangle,10,10);
     }
    
    /**
     * The target point of the line is moved.
     * 
     * @param newTargetPoint New target point coordinates.
     * @param step Editing step. -1 when finished, 1 when started, other values while moving.
     * @param context Context for editing.
     */
	public void manageMoveOfTargetPoint(float[] newTargetPoint,int step,EditingContext context)
	 {
		switch (step)
		 {
		 // When editing finishes, the line leaves the feedback list and its area is repainted to
		 // erase it.
		 case -1:
			context.getFeedbackObjects().remove(this); 
			context.invalidate(this); 
			break;
		 case 1:
			Geometry.copyPoints(newTargetPoint,targetPoint);
			context.getFeedbackObjects().add(this);
			context.invalidate(this); 
			break;
		 // The old area is invalidated before the move and the new one after, so the previous line
		 // position is erased.
		 default:
			context.invalidate(this); 
			Geometry.copyPoints(newTargetPoint,targetPoint);
			context.invalidate(this);
		 }
     }

 }
