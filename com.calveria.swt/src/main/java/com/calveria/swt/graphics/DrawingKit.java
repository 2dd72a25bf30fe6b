package com.calveria.swt.graphics;

import com.calveria.swt.geometry.Geometry;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Drawing helpers in diagram coordinates. A box is aligned by one of its points, named by a
 * {@link Geometry} direction: with 4 (west) it starts at x and is centred on y, with 0 (east) it
 * ends at x.
 */
public class DrawingKit {

    /** Work array for callers that need a rectangle for a moment. */
    public static float[] workRectangle2 = new float[4];

    /**
     * Outline with the foreground colour; unless transparent, fill with the background colour
     * first.
     */
    public static void drawRectangle(GC gc, float x1, float y1, float x2, float y2, boolean transparent) {
        // Each corner is rounded before the width is taken, so rectangles sharing an edge meet on
        // the same pixel.
        int x = Math.round(x1);
        int y = Math.round(y1);
        int w = Math.round(x2) - x;
        int h = Math.round(y2) - y;
        // The fill goes first so the outline is drawn on top of it.
        if (!transparent)
            gc.fillRectangle(x, y, w, h);
        gc.drawRectangle(x, y, w, h);
    }

    public static void drawRectangle(GC gc, float[] rectangle, boolean transparent) {
        drawRectangle(gc, rectangle[0], rectangle[1], rectangle[2], rectangle[3], transparent);
    }

    public static void drawRoundRectangle(GC gc, float[] rectangle, int arcWidth, int arcHeight, boolean transparent) {
        Rectangle r = Geometry.toSWTRectangle(rectangle);
        if (!transparent)
            gc.fillRoundRectangle(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
        gc.drawRoundRectangle(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
    }

    /** Put into result the box of the text whose point of the given direction is (x, y). */
    public static void getStringAlignedRectangle(GC gc, String text, float x, float y, int direction, float[] result) {
        Point extent = gc.stringExtent(text);
        alignBox(extent.x, extent.y, x, y, direction, result);
    }

    public static void drawStringAligned(GC gc, String text, float x, float y, int direction) {
        float[] box = new float[4];
        getStringAlignedRectangle(gc, text, x, y, direction, box);
        gc.drawString(text, Math.round(box[0]), Math.round(box[1]), true);
    }

    public static void drawImageAligned(GC gc, Image image, float x, float y, int direction) {
        Rectangle bounds = image.getBounds();
        float[] box = new float[4];
        alignBox(bounds.width, bounds.height, x, y, direction, box);
        gc.drawImage(image, Math.round(box[0]), Math.round(box[1]));
    }

    private static void alignBox(float width, float height, float x, float y, int direction, float[] result) {
        // Example: width 40, height 10 at (100, 50) with direction 0 gives 60,45,100,55; direction
        // 4 would start at 100.
        result[0] = x - width * (1 + Geometry.xDelta(direction)) / 2;
        result[1] = y - height * (1 + Geometry.yDelta(direction)) / 2;
        result[2] = result[0] + width;
        result[3] = result[1] + height;
    }
}
