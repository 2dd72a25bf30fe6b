/*
 * A handle that draws an image centred on a diagram point, plus an optional pixel offset. The
 * handle's screen size comes from the image's own size when it is built. Both shorter constructors
 * call the full one: one passes a null tooltip, the other also passes zero offsets. display maps
 * the model point to the screen on each call, so the icon follows pans and zooms.
 */
package com.calveria.swt.diagrams.displayable;

import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.diagrams.Element;
import com.calveria.swt.diagrams.Handle;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Handle that displays as a given icon.
 */
public class IconHandle extends Handle.Stub implements Handle,Displayable
 {
	/** Icon drawn by the handle. */
	protected final Image icon;
	
	public IconHandle(Element element,int type,int index,float x,float y,float screenOffsetX,float screenOffsetY,Image icon)
	 {
		this(element,type,index,x,y,screenOffsetX,screenOffsetY,icon,null);
	 }
	public IconHandle(Element element,int type,int index,float x,float y,float screenOffsetX,float screenOffsetY,Image icon,String toolTipText)
	 {
		this.element=element;
		this.type=type;
		this.index=index;
        this.x=x;
        this.y=y;
        this.screenOffsetX=screenOffsetX;
        this.screenOffsetY=screenOffsetY;
        // The handle's screen size is the icon's pixel size, read once here, so a null icon throws
        // at construction.
        Rectangle bounds=icon.getBounds();
        this.screenWidth=bounds.width;
        this.screenHeight=bounds.height;
        this.icon=icon;
        this.toolTipText=toolTipText;
	 }
	public IconHandle(Element element,int type,int index,float x,float y,Image icon)
	 {
		this(element,type,index,x,y,0,0,icon);
	 }
	
	/* (non-Javadoc)
	 * @see com.calveria.swt.diagrams.Displayable#display(com.calveria.swt.graphics.GC,com.calveria.swt.diagrams.DisplayingContext)
	 */
	@Override
	public void display(GC gc,DisplayingContext context)
	 {
		// The offset is added after the transform, so it stays in pixels whatever the zoom.
		float sx=Transformation.transformX(context.getTransformationMatrix(),x,y)+screenOffsetX;
		float sy=Transformation.transformY(context.getTransformationMatrix(),x,y)+screenOffsetY;
		// The whole icon is copied at its own size, moved back by half its size so it sits
		// centred: a 16x16 icon at sx=100 is drawn from x=92.
		gc.drawImage(icon,0,0,(int)screenWidth,(int)screenHeight,Math.round(sx-screenWidth/2),Math.round(sy-screenHeight/2),Math.round(screenWidth),Math.round(screenHeight));
	 }
 }
