/*
 * Declares a drawing surface whose method signatures match those of SWT's own GC class. It covers
 * copying screen areas, drawing and filling shapes, images and text, measuring text, and reading
 * and writing drawing state such as colours, fonts, clipping, line attributes, alpha, antialiasing
 * and transforms. Code can be written against this interface instead of SWT's class, with every
 * geometry and state value typed in SWT's own graphics classes.
 */
package com.calveria.swt.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GCData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.Transform;

public interface GC {
    
    public void copyArea(Image image, int x, int y);

    public void copyArea(int srcX, int srcY, int width, int height, int destX, int destY);

    /**
     * The extra paint flag sets whether the copied area is repainted; the six-argument overload
     * above leaves that choice to the implementation.
     */
    public void copyArea(int srcX, int srcY, int width, int height, int destX, int destY, boolean paint);

    /**
     * Pairs with isDisposed below; callers can test that method before using the context again.
     */
    public void dispose();

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void drawFocus(int x, int y, int width, int height);

    /**
     * Lacks the public keyword of its neighbours, but interface methods are implicitly public, so
     * it is no less visible.
     */
    void drawImage(Image image, int x, int y);

    /**
     * Takes a source rectangle and a destination rectangle, so differing sizes mean the image is
     * scaled.
     */
    public void drawImage(Image srcImage, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY,
		    int destWidth, int destHeight);

    public void drawLine(int x1, int y1, int x2, int y2);

    public void drawOval(int x, int y, int width, int height);

    public void drawPath(Path path);

    public void drawPoint(int x, int y);

    /**
     * As in SWT, the array holds flattened coordinates, x then y for each point, so {0,0, 10,0,
     * 10,10} is three points and its length should be even.
     */
    public void drawPolygon(int[] pointArray);

    public void drawPolyline(int[] pointArray);

    public void drawRectangle(int x, int y, int width, int height);

    public void drawRectangle(Rectangle rect);

    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawString(String string, int x, int y);

    public void drawString(String string, int x, int y, boolean isTransparent);

    public void drawText(String string, int x, int y);

    public void drawText(String string, int x, int y, boolean isTransparent);

    public void drawText(String string, int x, int y, int flags);

    public void drawText(TextLayout layout, int x, int y);

    /**
     * Redeclaring equals, hashCode and toString here adds no obligation, because every
     * implementing class already inherits them from Object.
     */
    public boolean equals(Object object);

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    public void fillGradientRectangle(int x, int y, int width, int height, boolean vertical);

    public void fillOval(int x, int y, int width, int height);

    public void fillPath(Path path);

    public void fillPolygon(int[] pointArray);

    public void fillRectangle(int x, int y, int width, int height);

    public void fillRectangle(Rectangle rect);

    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public int getAdvanceWidth(char ch);

    public boolean getAdvanced();

    public int getAlpha();

    public int getAntialias();

    public Color getBackground();

    public Pattern getBackgroundPattern();

    public int getCharWidth(char ch);

    public Rectangle getClipping();

    /**
     * Unlike the overload above, this one returns nothing and takes a caller-supplied Region.
     */
    public void getClipping(Region region);

    public Device getDevice();

    public int getFillRule();

    public Font getFont();

    public FontMetrics getFontMetrics();

    public Color getForeground();

    public Pattern getForegroundPattern();

    /**
     * Exposes SWT's GCData holder, which SWT's own GC uses for its internal platform state.
     */
    public GCData getGCData();

    public int getInterpolation();

    public LineAttributes getLineAttributes();

    public int getLineCap();

    public int[] getLineDash();

    public int getLineJoin();

    public int getLineStyle();

    public int getLineWidth();

    public int getStyle();

    public int getTextAntialias();

    /**
     * Takes a caller-supplied Transform rather than returning one, so the caller creates that
     * Transform first.
     */
    public void getTransform(Transform transform);

    public boolean getXORMode();

    public int hashCode();

    public boolean isClipped();

    public boolean isDisposed();

    public void setAdvanced(boolean advanced);

    public void setAntialias(int antialias);

    public void setAlpha(int alpha);

    public void setBackground(Color color);

    public void setBackgroundPattern(Pattern pattern);

    public void setClipping(int x, int y, int width, int height);

    public void setClipping(Path path);

    public void setClipping(Rectangle rect);

    public void setClipping(Region region);

    public void setFillRule(int rule);

    public void setFont(Font font);

    public void setForeground(Color color);

    public void setForegroundPattern(Pattern pattern);

    public void setInterpolation(int interpolation);

    public void setLineAttributes(LineAttributes attributes);

    public void setLineCap(int cap);

    public void setLineDash(int[] dashes);

    public void setLineJoin(int join);

    public void setLineStyle(int lineStyle);

    public void setLineWidth(int lineWidth);

    public void setXORMode(boolean xor);

    public void setTextAntialias(int antialias);

    public void setTransform(Transform transform);

    /**
     * The extent methods return a Point used as a size, x for width and y for height, not a
     * position.
     */
    public Point stringExtent(String string);

    public Point textExtent(String string);

    public Point textExtent(String string, int flags);

    public String toString();
    
}
