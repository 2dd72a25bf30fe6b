package com.calveria.swt.diagrams.displayable;

import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.diagrams.Handle;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.GC;

import java.util.ArrayList;
import java.util.List;

/**
 * Little handle drawn as a small square, filled when its element is the primary selection.
 */
public class SimpleHandle extends Handle.Stub implements Handle,Displayable
 {
    /**
     * Handles are always 7x7 screen pixels, whatever the zoom.
     */
    public SimpleHandle(Element element,int type,int index,float x,float y,float screenOffsetX,float screenOffsetY)
     {
        this.element=element;
        this.type=type;
        this.index=index;
        this.x=x;
        this.y=y;
        this.screenWidth=7;
        this.screenHeight=7;
        this.screenOffsetX=screenOffsetX;
        this.screenOffsetY=screenOffsetY;
        this.toolTipText=null;
     }
    
    public SimpleHandle(Element element,int type,int index,float x,float y)
     {
        this(element,type,index,x,y,0,0);
     }

	/* (non-Javadoc)
	 * @see com.calveria.swt.diagrams.Displayable#display(com.calveria.swt.graphics.GC,com.calveria.swt.diagrams.DisplayingContext)
	 */
	@Override
	public void display(GC gc,DisplayingContext context)
	 {
		float sx=Transformation.transformX(context.getTransformationMatrix(),x,y)+screenOffsetX;
		float sy=Transformation.transformY(context.getTransformationMatrix(),x,y)+screenOffsetY;
		// Selection is tested by identity with the primary selection.
		boolean primary=element==context.getPrimarySelection();
		if (primary)
		 {
			gc.setBackground(context.getResources().handleColor);
			gc.fillRectangle(Math.round(sx-screenWidth/2),Math.round(sy-screenHeight/2),Math.round(screenWidth),Math.round(screenHeight));
		 }
		else
		 {
			gc.setForeground(context.getResources().handleColor);
			gc.setLineWidth(1);
			// Both outline sizes use screenWidth and subtract 1, so the outline fills the same 7x7
			// pixels as the filled square; this holds because the handle is square.
			gc.drawRectangle(Math.round(sx-screenWidth/2),Math.round(sy-screenHeight/2),Math.round(screenWidth)-1,Math.round(screenWidth)-1);
		 }
	 }

	/**
	 * Create the SimpleHandles for the points of a 4-points rectangle.
	 * 
	 * @param element The rectangle.
	 * @param rectangle Coordinates of the rectangle. Must be sorted : xmin,ymin,xmax,ymax.
	 * @param onCorners true if the handles must be at the tops of the rectangle, false otherwise.
	 * @param onSides true if the handles must be at the mid-points of the rectangle sides, false otherwise.
	 * @param handles Output collection to which the handles must be added. 
	 */
	public static void createRectangleHandles(Element element,float[] rectangle,boolean onCorners,boolean onSides,List<? super Handle> handles)
	 {
	 	// Corner handles get the odd indexes 7, 1, 3 and 5, and side handles the even indexes 6,
	 	// 2, 4 and 0, with type MOVE_BOX. The rectangle must be sorted so that each index matches
	 	// its position.
	 	if (onCorners)
         {
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,7,rectangle[2],rectangle[1]));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,1,rectangle[2],rectangle[3]));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,3,rectangle[0],rectangle[3]));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,5,rectangle[0],rectangle[1]));
         }
	 	if (onSides)
         {
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,6,(rectangle[0]+rectangle[2])/2,rectangle[1]));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,2,(rectangle[0]+rectangle[2])/2,rectangle[3]));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,4,rectangle[0],(rectangle[1]+rectangle[3])/2));
 	        handles.add(new SimpleHandle(element,Handle.MOVE_BOX,0,rectangle[2],(rectangle[1]+rectangle[3])/2));
         }
	 }

	/**
	 * Create the SimpleHandles for the points of a 4-points rectangle, and puts them in a new List.
	 * 
	 * @param element The rectangle.
	 * @param rectangle Coordinates of the rectangle. Must be sorted : xmin,ymin,xmax,ymax.
	 * @param onCorners true if the handles must be at the tops of the rectangle, false otherwise.
	 * @param onSides true if the handles must be at the mid-points of the rectangle sides, false otherwise.
	 * 
	 * @return The created List.
	 */
	public static List<Handle> createRectangleHandles(Element element,float[] rectangle,boolean onCorners,boolean onSides)
	 {
		List<Handle> handles=new ArrayList<Handle>();
    	createRectangleHandles(element,rectangle,onCorners,onSides,handles);
    	return handles;
	 }

	/**
	 * Create the SimpleHandles for the points of a polyline and optionally for the middle of the segments.
	 * 
	 * @param element The polyline.
	 * @param polyline Coordinates of the polyline, as a list of n points (x1,y1,x2,y2,...).
	 * @param onExtremities true if the handles must also be at the extremities of the polyline, false otherwise.
	 * @param creationHandle true if handles must be at the mid-points of the polyline segments, false otherwise.
	 * @param handles Output collection to which the handles must be added. 
	 */
	public static void createPolylineHandles(Element element,float[] polyline,boolean onExtremities,boolean creationHandle,List<? super Handle> handles)
	 {
    	// i and j step through the x and y of each point, and pointIndex counts the points. An
    	// empty array adds no handles, and an odd-length array would read past the end through j.
    	for (int i=0,j=1,pointIndex=0;i<polyline.length;i+=2,j+=2,pointIndex++)
         {
        	// Without onExtremities, the first and last points get no handle. For three points,
        	// only point 1 gets one.
        	if (onExtremities || (i>0 && i<polyline.length-2)) handles.add(new SimpleHandle(element,Handle.MOVE_CONNECTION_VERTEX,pointIndex,polyline[i],polyline[j]));
        	// A creation handle, of type CREATE_CONNECTION_POINT, sits at the middle of each segment
        	// and uses the index of the segment's start point. For n points this gives n-1 handles.
        	if (creationHandle && i<polyline.length-2)
             {
        		SimpleHandle handle=new SimpleHandle(element,Handle.CREATE_CONNECTION_POINT,pointIndex,(polyline[i]+polyline[i+2])/2,(polyline[j]+polyline[j+2])/2);
        		handle.setToolTipText("Create new segments");
            	handles.add(handle);
             }
         }
	 }

	/**
	 * Create the SimpleHandles for the points of a polyline and optionally for the middle of the segments, and puts them in a new List.
	 * 
	 * @param element The polyline.
	 * @param polyline Coordinates of the polyline, as a list of n points (x1,y1,x2,y2,...).
	 * @param onExtremities true if the handles must also be at the extremities of the polyline, false otherwise.
	 * @param creationHandle true if handles must be at the mid-points of the polyline segments, false otherwise.
	 * 
	 * @return The created List.
	 */
	public static List<Handle> createPolylineHandles(Element element,float[] polyline,boolean onExtremities,boolean creationHandle)
	 {
		List<Handle> handles=new ArrayList<Handle>();
    	createPolylineHandles(element,polyline,onExtremities,creationHandle,handles);
    	return handles;
	 }
 }
