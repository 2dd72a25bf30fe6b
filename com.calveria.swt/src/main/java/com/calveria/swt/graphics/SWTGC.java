/*
 * Adapts a real SWT GC to the GC interface that the diagrams draw through, so Diagram, DrawingKit
 * and Exporters can paint on a control or an image, just as they write SVG through SVGGC. Each
 * call is passed on unchanged, and all drawing state (colours, font, line settings, transform,
 * clipping) lives in the wrapped GC. Who owns that GC depends on the constructor: a GC created
 * here from a drawable is disposed by dispose, while a GC handed in stays with the caller.
 */
package com.calveria.swt.graphics;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Drawable;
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

/**
 * The {@link GC} interface over a real SWT GC, every member delegated.
 */
public class SWTGC implements GC {

    /**
     * Never reassigned, so settings made through this wrapper can also be seen by a caller that
     * keeps its own reference to the same GC.
     */
    protected org.eclipse.swt.graphics.GC gc;

    /** When true, dispose also disposes the SWT GC, created by this object. */
    protected boolean mustDisposeGc;

    /** Wrap a GC owned by the caller, which this object never disposes. */
    public SWTGC(org.eclipse.swt.graphics.GC gc) {
        this.gc = gc;
        mustDisposeGc = false;
    }

    /** Create a GC on the drawable (a control, an image or the display), disposed by dispose. */
    public SWTGC(Drawable drawable) {
        this(new org.eclipse.swt.graphics.GC(drawable));
        // This must come after this(...), which sets the flag to false; otherwise the GC created
        // here would never be disposed.
        mustDisposeGc = true;
    }

    public void dispose() {
        // For a caller-owned GC this does nothing, and isDisposed keeps reflecting whatever the
        // caller does with it.
        if (mustDisposeGc)
            gc.dispose();
    }

    public boolean isDisposed() {
        return gc.isDisposed();
    }

    /**
     * Copies from the GC's drawable, starting at (x, y), into the given image.
     */
    public void copyArea(Image image, int x, int y) {
        gc.copyArea(image, x, y);
    }

    public void copyArea(int srcX, int srcY, int width, int height, int destX, int destY) {
        gc.copyArea(srcX, srcY, width, height, destX, destY);
    }

    public void copyArea(int srcX, int srcY, int width, int height, int destX, int destY, boolean paint) {
        gc.copyArea(srcX, srcY, width, height, destX, destY, paint);
    }

    /**
     * SWT measures the angles in degrees, counter-clockwise from the 3 o'clock position.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        gc.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawFocus(int x, int y, int width, int height) {
        gc.drawFocus(x, y, width, height);
    }

    public void drawImage(Image image, int x, int y) {
        gc.drawImage(image, x, y);
    }

    /**
     * The source rectangle of srcImage is scaled to fit the destination rectangle.
     */
    public void drawImage(Image srcImage, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY,
            int destWidth, int destHeight) {
        gc.drawImage(srcImage, srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        gc.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int width, int height) {
        gc.drawOval(x, y, width, height);
    }

    public void drawPath(Path path) {
        gc.drawPath(path);
    }

    public void drawPoint(int x, int y) {
        gc.drawPoint(x, y);
    }

    public void drawPolygon(int[] pointArray) {
        gc.drawPolygon(pointArray);
    }

    public void drawPolyline(int[] pointArray) {
        gc.drawPolyline(pointArray);
    }

    /**
     * SWT's outline reaches one pixel beyond width and height, which is why DrawingKit's
     * fill-then-outline shows the border past the fill, and why Exporters adds 1 to the exported
     * bounds.
     */
    public void drawRectangle(int x, int y, int width, int height) {
        gc.drawRectangle(x, y, width, height);
    }

    public void drawRectangle(Rectangle rect) {
        gc.drawRectangle(rect);
    }

    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.drawRoundRectangle(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Without the flag the string's background is filled; DrawingKit.drawStringAligned uses the
     * transparent variant below.
     */
    public void drawString(String string, int x, int y) {
        gc.drawString(string, x, y);
    }

    public void drawString(String string, int x, int y, boolean isTransparent) {
        gc.drawString(string, x, y, isTransparent);
    }

    /**
     * Unlike drawString, drawText expands tabs and line delimiters.
     */
    public void drawText(String string, int x, int y) {
        gc.drawText(string, x, y);
    }

    public void drawText(String string, int x, int y, boolean isTransparent) {
        gc.drawText(string, x, y, isTransparent);
    }

    public void drawText(String string, int x, int y, int flags) {
        gc.drawText(string, x, y, flags);
    }

    public void drawText(TextLayout layout, int x, int y) {
        // The call is turned around: the layout draws itself onto the wrapped SWT GC.
        layout.draw(gc, x, y);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        gc.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillGradientRectangle(int x, int y, int width, int height, boolean vertical) {
        gc.fillGradientRectangle(x, y, width, height, vertical);
    }

    public void fillOval(int x, int y, int width, int height) {
        gc.fillOval(x, y, width, height);
    }

    public void fillPath(Path path) {
        gc.fillPath(path);
    }

    public void fillPolygon(int[] pointArray) {
        gc.fillPolygon(pointArray);
    }

    public void fillRectangle(int x, int y, int width, int height) {
        gc.fillRectangle(x, y, width, height);
    }

    public void fillRectangle(Rectangle rect) {
        gc.fillRectangle(rect);
    }

    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        gc.fillRoundRectangle(x, y, width, height, arcWidth, arcHeight);
    }

    public int getAdvanceWidth(char ch) {
        return gc.getAdvanceWidth(ch);
    }

    public boolean getAdvanced() {
        return gc.getAdvanced();
    }

    public int getAlpha() {
        return gc.getAlpha();
    }

    public int getAntialias() {
        return gc.getAntialias();
    }

    public Color getBackground() {
        return gc.getBackground();
    }

    public Pattern getBackgroundPattern() {
        return gc.getBackgroundPattern();
    }

    public int getCharWidth(char ch) {
        return gc.getCharWidth(ch);
    }

    public Rectangle getClipping() {
        return gc.getClipping();
    }

    /**
     * Fills the given region with the current clipping, where getClipping() returns only its
     * bounds.
     */
    public void getClipping(Region region) {
        gc.getClipping(region);
    }

    public Device getDevice() {
        return gc.getDevice();
    }

    public int getFillRule() {
        return gc.getFillRule();
    }

    public Font getFont() {
        return gc.getFont();
    }

    public FontMetrics getFontMetrics() {
        return gc.getFontMetrics();
    }

    public Color getForeground() {
        return gc.getForeground();
    }

    public Pattern getForegroundPattern() {
        return gc.getForegroundPattern();
    }

    public GCData getGCData() {
        return gc.getGCData();
    }

    public int getInterpolation() {
        return gc.getInterpolation();
    }

    public LineAttributes getLineAttributes() {
        return gc.getLineAttributes();
    }

    public int getLineCap() {
        return gc.getLineCap();
    }

    public int[] getLineDash() {
        return gc.getLineDash();
    }

    public int getLineJoin() {
        return gc.getLineJoin();
    }

    public int getLineStyle() {
        return gc.getLineStyle();
    }

    public int getLineWidth() {
        return gc.getLineWidth();
    }

    public int getStyle() {
        return gc.getStyle();
    }

    public int getTextAntialias() {
        return gc.getTextAntialias();
    }

    /**
     * Copies the current transform into the caller's Transform, which the caller keeps and
     * disposes.
     */
    public void getTransform(Transform transform) {
        gc.getTransform(transform);
    }

    public boolean getXORMode() {
        return gc.getXORMode();
    }

    public boolean isClipped() {
        return gc.isClipped();
    }

    public void setAdvanced(boolean advanced) {
        gc.setAdvanced(advanced);
    }

    /**
     * Diagram.initializeGc turns this and text antialiasing on for every new context.
     */
    public void setAntialias(int antialias) {
        gc.setAntialias(antialias);
    }

    /**
     * The range is 0 to 255; Diagram.resetGc goes back to 255, fully opaque, before each element
     * is drawn.
     */
    public void setAlpha(int alpha) {
        gc.setAlpha(alpha);
    }

    public void setBackground(Color color) {
        gc.setBackground(color);
    }

    public void setBackgroundPattern(Pattern pattern) {
        gc.setBackgroundPattern(pattern);
    }

    public void setClipping(int x, int y, int width, int height) {
        gc.setClipping(x, y, width, height);
    }

    public void setClipping(Path path) {
        gc.setClipping(path);
    }

    public void setClipping(Rectangle rect) {
        gc.setClipping(rect);
    }

    public void setClipping(Region region) {
        gc.setClipping(region);
    }

    /**
     * The rule is SWT.FILL_EVEN_ODD or SWT.FILL_WINDING, and it decides how self-intersecting
     * shapes are filled.
     */
    public void setFillRule(int rule) {
        gc.setFillRule(rule);
    }

    public void setFont(Font font) {
        gc.setFont(font);
    }

    public void setForeground(Color color) {
        gc.setForeground(color);
    }

    public void setForegroundPattern(Pattern pattern) {
        gc.setForegroundPattern(pattern);
    }

    public void setInterpolation(int interpolation) {
        gc.setInterpolation(interpolation);
    }

    public void setLineAttributes(LineAttributes attributes) {
        gc.setLineAttributes(attributes);
    }

    public void setLineCap(int cap) {
        gc.setLineCap(cap);
    }

    /**
     * Diagram.resetGc passes null here to return to solid lines.
     */
    public void setLineDash(int[] dashes) {
        gc.setLineDash(dashes);
    }

    public void setLineJoin(int join) {
        gc.setLineJoin(join);
    }

    public void setLineStyle(int lineStyle) {
        gc.setLineStyle(lineStyle);
    }

    public void setLineWidth(int lineWidth) {
        gc.setLineWidth(lineWidth);
    }

    public void setXORMode(boolean xor) {
        gc.setXORMode(xor);
    }

    public void setTextAntialias(int antialias) {
        gc.setTextAntialias(antialias);
    }

    public void setTransform(Transform transform) {
        // The six elements of a Transform follow the same order as the arrays of Transformation.
        gc.setTransform(transform);
    }

    public Point stringExtent(String string) {
        // Measures like drawString, with no tab or line handling;
        // DrawingKit.getStringAlignedRectangle uses it so the box fits the string it then draws.
        return gc.stringExtent(string);
    }

    public Point textExtent(String string) {
        // Measures like drawText, counting tabs and line delimiters.
        return gc.textExtent(string);
    }

    public Point textExtent(String string, int flags) {
        return gc.textExtent(string, flags);
    }
}
