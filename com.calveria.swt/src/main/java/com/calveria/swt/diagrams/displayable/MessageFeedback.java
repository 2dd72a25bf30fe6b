/*
 * A handle that shows a message and an optional icon in a rounded box with a drop shadow, placed a
 * fixed pixel distance down and right of a diagram point. getSize measures the content in screen
 * pixels. getBounds turns that size into model units, so the area it reports covers the box at the
 * current zoom. display works in screen units and draws the shadow, then the box, then the icon
 * and the text. The cursor shown over it is the system cursor chosen by cursorType.
 */
package com.calveria.swt.diagrams.displayable;

import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.diagrams.Handle;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.DrawingKit;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Handle that shows a temporary message box, in a rounded rectangle with shadow.
 * Colors are system colors.
 */
public class MessageFeedback extends Handle.Stub implements Handle
 {
    /** Font for the message. */
    private FontData font=new FontData("Tahoma",8,SWT.NORMAL);
    
    /** Icon displayed at the left of the message. */
    private Image image;
    
    /** Message displayed in the label. */
    private String message;
    
    /** Cursor when the handle is moved. */
    private int cursorType=SWT.CURSOR_HAND;
    
    public MessageFeedback(Element element,String message,float x,float y)
     {
        // Delegates with no icon, so only the message is drawn.
        this(element,null,message,x,y);
     }
    
    public MessageFeedback(Element element,Image image,String message,float x,float y)
     {
        this.element=element;
        this.image=image;
        this.message=message;
        this.index=0;
        this.x=x;
        this.y=y;
        // The 8x8 handle size works as padding added around the measured content; the 15,15 offset
        // puts the box down and to the right of the point; the tooltip repeats the message.
        this.screenWidth=8;
        this.screenHeight=8;
        this.screenOffsetX=15;
        this.screenOffsetY=15;
        this.toolTipText=message;
     }
    
	/**
	 * @return the font
	 */
	public FontData getFont()
	 {
		return font;
	 }

	/**
	 * @param font the font to set
	 */
	public void setFont(FontData font)
	 {
		this.font=font;
	 }

	/**
	 * @return the cursorType
	 */
	public int getCursorType()
	 {
		return cursorType;
	 }

	/**
	 * @param cursorType the cursorType to set
	 */
	public void setCursorType(int cursorType)
	 {
		this.cursorType=cursorType;
	 }

	/**
	 * Compute screen size of the icon and message.
	 * 
	 * @return The size of the message, in screen coordinates.
	 */
	private float[] getSize(DisplayingContext context)
	 {
        float[] size=new float[2];
        if (message!=null)
         {
			// The shared service GC's font is swapped for the measurement and then restored, so
			// measuring leaves its state unchanged.
			GC gc=context.getServiceGc();
			Font oldFont=gc.getFont();
			gc.setFont(context.getResources().getFont(getFont()));
	        Point messageExtents=gc.stringExtent(message);
			gc.setFont(oldFont);
			// The icon and the text sit side by side, so their widths add and the height is the
			// larger of the two; with no message and no icon the size stays 0,0.
			size[0]+=messageExtents.x;
			size[1]=Math.max(size[1],messageExtents.y);
         }
        if (image!=null)
         {
            size[0]+=image.getBounds().width;
            size[1]=Math.max(size[1],image.getBounds().height);
         }
        return size;
	 }
	
	@Override
    public void getBounds(float[] boundingRectangle,DisplayingContext context)
     {
        float[] size=getSize(context);
        float[] transformation=context.getTransformationMatrix();
        // The box is the content plus 8 px of padding plus the 3 px shadow shift, turned into
        // model units; for example, 60x13 text with no icon gives 71 by 24 pixels.
        float width=Transformation.vectorInverseTransformX(transformation,size[0]+screenWidth+3,0);
        float height=Transformation.vectorInverseTransformY(transformation,0,size[1]+screenHeight+3);
        // The top-left corner is the model point plus the pixel offset converted back to model
        // units.
        boundingRectangle[0]=x+Transformation.vectorInverseTransformX(transformation,screenOffsetX,0);
        boundingRectangle[1]=y+Transformation.vectorInverseTransformY(transformation,0,screenOffsetY);
        boundingRectangle[2]=boundingRectangle[0]+width;
        boundingRectangle[3]=boundingRectangle[1]+height;
        // A further 4-unit margin on every side.
        Geometry.expandRectangle(boundingRectangle,4,4);
     }
    
	/* (non-Javadoc)
	 * @see com.calveria.swt.diagrams.Displayable#display(com.calveria.swt.graphics.GC,com.calveria.swt.diagrams.DisplayingContext)
	 */
	@Override
	public void display(GC gc,DisplayingContext context)
	 {
        float[] rectangle=new float[4];
        rectangle[0]=Transformation.transformX(context.getTransformationMatrix(),x,y)+screenOffsetX;
        rectangle[1]=Transformation.transformY(context.getTransformationMatrix(),x,y)+screenOffsetY;
        float[] size=getSize(context);
        rectangle[2]=rectangle[0]+screenWidth+size[0];
        rectangle[3]=rectangle[1]+screenHeight+size[1];

        // The shadow is a copy shifted 3 px right and down and drawn first in gray, so the box
        // covers all of it except a 3 px edge.
        float[] shadow=Geometry.copyPoints(rectangle);
        Geometry.translatePointsBy(shadow,3,3);
        
        gc.setLineWidth(0);
        gc.setForeground(context.getResources().getSystemColor(SWT.COLOR_GRAY));
        gc.setBackground(context.getResources().getSystemColor(SWT.COLOR_GRAY));
        DrawingKit.drawRoundRectangle(gc,shadow,3,3,false);
        gc.setForeground(context.getResources().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        gc.setBackground(context.getResources().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        DrawingKit.drawRoundRectangle(gc,rectangle,3,3,false);

        // count is 1 plus the number of parts present, and screenWidth/count splits the padding:
        // with both an icon and text, 8/3 ≈ 2.67 px.
        int count=1+(image!=null?1:0)+(message!=null?1:0);
        float[] point;
        if (image!=null)
         {
            // The icon is anchored on rectangle point 4 and moved right by its share of the
            // padding.
            point=Geometry.getRectanglePoint(rectangle,4);
            DrawingKit.drawImageAligned(gc,image,point[0]+screenWidth/count,point[1],4);
         }
        if (message!=null)
         {
        	gc.setFont(context.getResources().getFont(getFont()));
            // The text is anchored on rectangle point 0 and moved left by the same share, which
            // mirrors the icon's inset.
            point=Geometry.getRectanglePoint(rectangle,0);
            DrawingKit.drawStringAligned(gc,message,point[0]-screenWidth/count,point[1],0);
         }
	 }
    
    @Override
    public Cursor getCursor(float[] point,EditingContext context)
     {
        // The cursor does not depend on the point or on the editing state.
        return context.getResources().getSystemCursor(getCursorType());
     }
 }
