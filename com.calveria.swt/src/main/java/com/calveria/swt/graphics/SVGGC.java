/*
 * Translates SWT GC drawing calls into SVG markup written to a character stream, while passing
 * transform and clipping changes to a real SWT GC bound to a small work image so font metrics,
 * text extents and device colors stay available. Callers call begin first, which writes the XML
 * prolog and opening svg element, then issue drawing calls, then end, which closes open groups,
 * writes the closing tag, flushes and disposes the GC. The current transform and rectangular clip
 * are kept in fields. Drawing calls lazily open nested g elements carrying that state, and each
 * transform or rectangle-clip change closes them so the next call reopens them with the new
 * values. Drawn images are saved as PNG files in a directory beside the generated file and
 * referenced by relative path.
 */
package com.calveria.swt.graphics;

import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.PathData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Display;

/**
 * The superclass receives the SWT GC as gc; setTransform and setClipping also update it, while the
 * shape, text and image methods here write only SVG.
 */
public class SVGGC extends SWTGC {

    /**
     * Creates its own 10x10 work image on the default display, so this instance owns that image
     * and must release it in dispose.
     */
    public SVGGC(Writer output) {
        this(new Image(Display.getDefault(), 10, 10), output);
        // Set after the delegating constructor, which resets the flag to false, so this assignment
        // must come last.
        mustDisposeWorkImage = true;
    }
    
    /**
     * Target of the underlying GC; it serves only for measuring and color lookup, and nothing
     * drawn on it reaches the SVG.
     */
    protected Image workImage;
    protected boolean mustDisposeWorkImage;


    /**
     * Possible values of svg_version.
     */
    public static final int SVG11 = 0;


    public static final int SVG11Basic = 1;


    public static final int SVG11Tiny = 2;

    protected int svg_version = SVG11;

    /**
     * Wraps the caller's Writer; output is flushed only in end, and PrintWriter reports write
     * errors through checkError instead of throwing.
     */
    protected PrintWriter wr;
    /**
     * Used for %f formatting so decimals always use a period whatever the default locale is.
     */
    protected Locale locale = Locale.US;
    /**
     * Current nesting depth; putIndent writes two spaces per level, and begin, opened g elements
     * and clipPath each raise it.
     */
    protected int indent = 0;


    /**
     * Creates the underlying GC on the given image and marks it for disposal because this class
     * made it.
     */
    private SVGGC(Image image, Writer output) {
        super(new org.eclipse.swt.graphics.GC(image));
        workImage = image;
        wr = new PrintWriter(output);
        mustDisposeGc = true;
        mustDisposeWorkImage = false;
    }

    /**
     * bounds is read as minX, minY, maxX, maxY in user units. The size in inches is extent divided
     * by unitsPerInch: bounds {0,0,144,72} with 72 units per inch give width 2in, height 1in and
     * viewBox 0 0 144 72. The encoding is only declared in the prolog, so the Writer must actually
     * use it.
     */
    public void begin(float bounds[], float unitsPerInch, String encoding) {
        float w = bounds[2]-bounds[0];
        float h = bounds[3]-bounds[1];
        wr.printf(Locale.US,
                "<?xml version=\"1.0\" encoding=\"%s\" standalone=\"no\"?>\n" +
                "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
                +
                "<svg xmlns='http://www.w3.org/2000/svg' version='1.1' xmlns:xlink='http://www.w3.org/1999/xlink' "
                +
                		"width='%fin' height='%fin' viewBox='%f %f %f %f'>\n",
                        encoding, w / unitsPerInch, h / unitsPerInch, bounds[0], bounds[1], w, h);
        indent++;
        // Clips only the underlying GC; currentClipping stays unchanged, so no SVG clipPath is
        // produced for the page bounds.
        gc.setClipping(Geometry.toSWTRectangle(bounds));
    }
    
    
    /**
     * Must be the last call: closing the open groups first keeps the tags balanced before </svg>.
     */
    public void end() {
        closeCurrentClipTransContext();
        indent--;
        putIndent();
        wr.printf("</svg>\n");
        wr.flush();
        // After this the GC is gone, so further drawing or measuring calls fail.
        gc.dispose();
    }

    /**
     * A null string writes nothing; text is escaped by putString with spaces kept as ordinary
     * spaces.
     */
    public void putDesc(String string) {
        if (string==null) return;
        putIndent();
        wr.printf("<desc>");
        putString(string, false);
        wr.printf("</desc>\n");
    }
    
    public void putTitle(String string) {
        if (string==null) return;
        putIndent();
        wr.printf("<title>");
        putString(string, false);
        wr.printf("</title>\n");
    }

    
    /**
     * Six affine elements in the order filled by Transform.getElements (m11, m12, m21, m22, dx,
     * dy), which is the order SVG's matrix(a,b,c,d,e,f) expects.
     */
    protected float currentTransformation[] = Transformation.newIdentityTransformation();

    @Override
    public void setTransform(Transform transform) {
        super.setTransform(transform);
        // Groups opened under the old transform are closed before the new one is recorded, so
        // already written elements keep their old transform.
        closeCurrentClipTransContext();
        if (transform == null) {
            currentTransformation = Transformation.newIdentityTransformation();
        } else {
            // getElements fills the existing array in place, which is why clip code copies its
            // values instead of keeping a reference.
            transform.getElements(currentTransformation);
        }
    }

    /**
     * Null means no SVG clip; only the two rectangle overloads of setClipping change it.
     */
    protected Rectangle currentClipping = null;
    /**
     * Transform in effect when the clip was set, since the clip rectangle is expressed in those
     * coordinates.
     */
    protected float currentClippingTransformation[] = Transformation.newIdentityTransformation();

    @Override
    public Rectangle getClipping() {
        // Returns the recorded rectangle, possibly null, rather than asking the underlying GC.
        return currentClipping;
    }
    
    @Override
    public void getClipping(Region region) {
        super.getClipping(region);
    }

    @Override
    public void setClipping(int x, int y, int width, int height) {
        super.setClipping(x, y, width, height);
        closeCurrentClipTransContext();
        currentClipping = new Rectangle(x, y, width, height);
        // Copies values, because currentTransformation is overwritten in place by later
        // setTransform calls.
        Geometry.copyPoints(currentTransformation, currentClippingTransformation);
    }

    @Override
    public void setClipping(Rectangle rect) {
        super.setClipping(rect);
        closeCurrentClipTransContext();
        // A copy of the caller's rectangle is kept, so later changes to rect do not alter the
        // clip.
        currentClipping = (rect != null) ? new Rectangle(rect.x, rect.y, rect.width, rect.height) : null;
        Geometry.copyPoints(currentTransformation, currentClippingTransformation);
    }

    @Override
    public void setClipping(Path path) {
        // Path and region clips reach only the underlying GC; currentClipping and the SVG output
        // are unaffected.
        super.setClipping(path);
    }

    @Override
    public void setClipping(Region region) {
        super.setClipping(region);
    }

    /**
     * Makes clip ids unique within the document: c0, c1, and so on, one per clipPath written.
     */
    protected int clipCounter = 0;

    /**
     * Appends attributes inside a start tag that the caller has left open. Color and width come
     * from the GC's foreground and line width; a dash array such as {4,2} becomes
     * stroke-dasharray='4,2', and a null dash adds nothing, giving a solid line.
     */
    protected void strokeParameters() {
        wr.printf(" stroke='%s' stroke-width='%d'", rgb(getForeground()), getLineWidth());
        int lineDash[] = getLineDash();
        if (lineDash != null) {
            wr.printf(" stroke-dasharray='");
            for (int i = 0; i < lineDash.length; i++) {
                if (i > 0) wr.append(',');
                wr.append(Integer.toString(lineDash[i]));
            }
            wr.printf("'");
        }
    }

    // Drawing methods

    @Override
    public
    void drawLine(int x1, int y1, int x2, int y2) {
        // Must run before putIndent, because it may write groups and raise indent.
        checkClipTransContext();
        putIndent();
        wr.printf("<line");
        strokeParameters();
        wr.append(" x1='");
        wr.print(x1);
        wr.append('\'');
        wr.append(" y1='");
        wr.print(y1);
        wr.append('\'');
        wr.append(" x2='");
        wr.print(x2);
        wr.append('\'');
        wr.append(" y2='");
        wr.print(y2);
        wr.append('\'');
        wr.printf("/>\n");
    }
    
    @Override
    public void drawOval(int x, int y, int width, int height) {
        // SWT gives the oval's bounding box while SVG wants center and radii. x=10, y=20,
        // width=30, height=10 give cx 25, cy 25, rx 15, ry 5. Float division keeps the half unit
        // for odd sizes.
        float w2 = width / 2.0f;
        float h2 = height / 2.0f;
        checkClipTransContext();
        putIndent();
        wr.printf(locale, "<ellipse cx='%f' cy='%f' rx='%f' ry='%f' fill='none'", x + w2, y + h2, w2, h2);
        strokeParameters();
        wr.printf("/>\n");
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        float w2 = width / 2.0f;
        float h2 = height / 2.0f;
        checkClipTransContext();
        putIndent();
        // Filled shapes use the background color, following SWT's fill convention, and carry no
        // stroke.
        wr.printf(locale, "<ellipse cx='%f' cy='%f' rx='%f' ry='%f' fill='%s' stroke='none'/>\n", x + w2, y + h2, w2, h2, rgb(getBackground()));
    }

    @Override
    public void drawRectangle(int x, int y, int width, int height) {
        checkClipTransContext();
        putIndent();
        wr.printf("<rect x='%d' y='%d' width='%d' height='%d' fill='none'", x, y, width, height);
        strokeParameters();
        wr.printf("/>\n");
    }

    @Override
    public void drawRectangle(Rectangle rect) {
        drawRectangle(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void drawRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        checkClipTransContext();
        putIndent();
        // SWT arc sizes are corner diameters and SVG rx/ry are radii, so they are halved with
        // integer division: arcWidth 5 gives rx 2.
        wr.printf("<rect x='%d' y='%d' width='%d' height='%d' fill='none' rx='%d' ry='%d'", x, y, width, height, arcWidth / 2, arcHeight / 2);
        strokeParameters();
        wr.printf("/>\n");
    }

    @Override
    public void fillRectangle(int x, int y, int width, int height) {
        checkClipTransContext();
        putIndent();
        wr.printf("<rect x='%d' y='%d' width='%d' height='%d' fill='%s' stroke='none'/>\n", x, y, width, height, rgb(getBackground()));
    }

    @Override
    public void fillRectangle(Rectangle rect) {
        fillRectangle(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void fillRoundRectangle(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        checkClipTransContext();
        putIndent();
        wr.printf("<rect x='%d' y='%d' width='%d' height='%d' fill='%s' stroke='none' rx='%d' ry='%d'/>\n",
                x, y, width, height, rgb(getBackground()), arcWidth / 2, arcHeight / 2);
    }

    @Override
    public void drawPolyline(int[] pointArray) {
        checkClipTransContext();
        putIndent();
        wr.printf("<polyline fill='none'");
        strokeParameters();
        wr.printf(" points='");
        // The array holds x,y pairs: {0,0,10,5} is written as 0,0 10,5. An odd length makes the
        // i+1 read go past the end and throw.
        for (int i=0; i<pointArray.length; i+=2) {
            if (i!=0) wr.append(' ');
            wr.print(pointArray[i]);
            wr.append(',');
            wr.print(pointArray[i+1]);
        }
        wr.printf("'/>\n");
    }
    
    @Override
    public void drawPolygon(int[] pointArray) {
        checkClipTransContext();
        putIndent();
        // SVG closes a polygon itself, so the last point need not repeat the first.
        wr.printf("<polygon fill='none'");
        strokeParameters();
        wr.printf(" points='");
        for (int i=0; i<pointArray.length; i+=2) {
            if (i!=0) wr.append(' ');
            wr.print(pointArray[i]);
            wr.append(',');
            wr.print(pointArray[i+1]);
        }
        wr.printf("'/>\n");
    }

    @Override
    public void fillPolygon(int[] pointArray) {
        checkClipTransContext();
        putIndent();
        wr.printf("<polygon fill='%s' stroke='none' points='", rgb(getBackground()));
        for (int i=0; i<pointArray.length; i+=2) {
            if (i!=0) wr.append(' ');
            wr.print(pointArray[i]);
            wr.append(',');
            wr.print(pointArray[i+1]);
        }
        wr.printf("'/>\n");
    }

    @Override
    public void drawPath(Path path) {
        checkClipTransContext();
        putIndent();
        // Writes the path's segments as they stand at this call; later changes to path do not
        // affect the output.
        PathData pathData = path.getPathData();
        wr.printf("<path fill='none'");
        strokeParameters();
        wr.printf(" d='");
        putPathData(pathData);
        wr.printf("'/>\n");
    }

    @Override
    public void fillPath(Path path) {
        checkClipTransContext();
        putIndent();
        PathData pathData = path.getPathData();
        wr.printf("<path fill='%s' stroke='none'", rgb(getBackground()));
        wr.printf(" d='");
        putPathData(pathData);
        wr.printf("'/>\n");
    }

    /**
     * Each segment type consumes a fixed count of floats from points, tracked by j: move and line
     * take 2, quad 4, cubic 6, close 0. Types {MOVE, LINE, CLOSE} with points {0,0,10,0} give
     * M0.0,0.0 L10.0,0.0 Z. Floats are printed with Float.toString, which does not depend on
     * locale.
     */
    protected void putPathData(PathData pathData) {
        int j=0;
        for (int i=0; i<pathData.types.length; i++) {
            switch (pathData.types[i]) {
                case SWT.PATH_MOVE_TO:
                    wr.append('M');
                    wr.print(pathData.points[j++]);
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    break;
                case SWT.PATH_LINE_TO:
                    wr.append('L');
                    wr.print(pathData.points[j++]);
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    break;
                case SWT.PATH_QUAD_TO:
                    wr.append('Q');
                    wr.print(pathData.points[j++]); // cx
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    wr.print(pathData.points[j++]);
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    break;
                case SWT.PATH_CUBIC_TO:
                    wr.append('C');
                    wr.print(pathData.points[j++]); // cx
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    wr.print(pathData.points[j++]); // cx
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    wr.print(pathData.points[j++]);
                    wr.append(',');
                    wr.print(pathData.points[j++]);
                    wr.append(' ');
                    break;
                case SWT.PATH_CLOSE:
                    wr.append('Z');
                    wr.append(' ');
                    break;
            }
        }
    }

    @Override
    public void drawText(String string, int x, int y, boolean isTransparent) {
        // These flags reach only textExtent and the transparency test in the four-argument
        // drawText, so they size the background box but do not lay out tabs or line breaks.
        drawText(string, x, y, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | (isTransparent ? SWT.DRAW_TRANSPARENT : 0));
    }

    @Override
    public void drawText(String string, int x, int y) {
        drawText(string, x, y, SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
    }

    @Override
    public void drawText(TextLayout layout, int x, int y) {
        // Only the first style range is used. Its font, foreground and background apply to the
        // whole text; without one, or without its foreground, the layout's font and the current
        // foreground do.
        TextStyle style = layout.getStyles().length > 0 ? layout.getStyles()[0]
                : new TextStyle(layout.getFont(), null, null);
        // Font and foreground changes persist on this GC after the call returns.
        setFont(style.font);
        if (style.foreground != null) setForeground(style.foreground);
        int flags = SWT.DRAW_DELIMITER | SWT.DRAW_TAB;
        if (style.background == null) flags |= SWT.DRAW_TRANSPARENT;
        // Alignment bits only influence the textExtent used for the background box.
        flags |= layout.getAlignment();
        if (style.underline) flags |= 0;
        if (style.strikeout) flags |= 0;
        drawText(layout.getText(), x, y, flags);
    }

    @Override
    public void drawString(String string, int x, int y, boolean isTransparent) {
        // Without delimiter or tab flags, textExtent measures line breaks and tabs as plain
        // characters.
        drawText(string, x, y, isTransparent ? SWT.DRAW_TRANSPARENT : 0);
    }

    @Override
    public void drawString(String string, int x, int y) {
        drawText(string, x, y, 0);
    }

    @Override
    public void drawText(String string, int x, int y, int flags) {
        // Runs before the font check, so an early return can still leave a freshly opened group.
        checkClipTransContext();
        FontData fontDataTab[] = getFont().getFontData();
        // A font with no FontData draws nothing.
        if (fontDataTab.length<1) return;
        FontData fontData = fontDataTab[0];
        FontMetrics fontMetrics = getFontMetrics();
        // An opaque background is emitted as a separate filled rect, sized by textExtent, placed
        // before the text so it sits underneath.
        if ((flags & SWT.DRAW_TRANSPARENT) == 0) {
            Point extent = textExtent(string, flags);
            fillRectangle(x, y, extent.x, extent.y);
        }
        putIndent();
        // SWT's y is the top of the text box while SVG's y is the baseline, so ascent and leading
        // are added: y 10, ascent 12, leading 2 give 24. The font size is ascent plus descent.
        wr.printf("<text x='%d' y='%d' fill='%s' font-family='%s' font-size='%d'",
                x, y + fontMetrics.getAscent()+fontMetrics.getLeading(), rgb(getForeground()),
                fontData.getName(), fontMetrics.getAscent()+fontMetrics.getDescent());
        if ((fontData.getStyle() & SWT.BOLD) != 0) wr.printf(" font-weight='bold'");
        if ((fontData.getStyle() & SWT.ITALIC) != 0) wr.printf(" font-style='italic'");
        String deco = "";
        if (0 != 0) deco += "underline,";
        if (0 != 0) deco += "line-through,";
        if (!deco.equals("")) { deco = deco.substring(0,deco.length()-1);
            wr.printf(" text-decoration='"+deco+"'");
        }
        wr.printf(">");
        // Spaces become non-breaking so runs of spaces survive SVG's whitespace collapsing.
        putString(string, true);
        wr.printf("</text>\n");
    }

    protected File generatedFile = null;
    protected String auxiliaryDirectoryRelativeName;

    /**
     * Derives the image directory name from the file name: chart.svg gives chart_files, a.b.svg
     * gives a.b_files, and a name without a dot just gets _files appended. A null file throws.
     */
    public void setGeneratedFile(File generatedFile) {
        this.generatedFile = generatedFile;
        String fileName = this.generatedFile.getName();
        int i = fileName.lastIndexOf('.');
        auxiliaryDirectoryRelativeName = ((i>=0) ? fileName.substring(0, i) : fileName) +  "_files";
    }

    /**
     * Maps each Image, by equals and hashCode, to its saved file name so the same image is written
     * once.
     */
    protected Map<Image,String> imageMap = new HashMap<Image,String>();

    /**
     * Without a generated file there is nowhere to save images, so nothing is drawn. Each distinct
     * Image is saved once as a numbered PNG and reused by later calls. On a save failure nothing is
     * drawn and the name is not recorded, so a later call retries. The source rectangle is ignored
     * and the whole image is stretched to the destination.
     */
    @Override
    public void drawImage(Image image, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, int destWidth, int destHeight) {
        if (generatedFile==null) return;
        String name = imageMap.get(image);
        if (name==null) {
            try {
                // When the generated file has no parent, File resolves the directory against the
                // working directory.
                File auxiliaryDirectory = new File(generatedFile.getParent(), auxiliaryDirectoryRelativeName);
                // If the directory cannot be created, the save below throws and the catch skips
                // drawing.
                if (!auxiliaryDirectory.exists()) auxiliaryDirectory.mkdir();
                // Names are recorded only after a successful save, so map size plus one yields
                // gap-free numbering: the first image is image1.png.
                name = "image" + (imageMap.size() + 1) + ".png";
                File imageFile = new File(auxiliaryDirectory, name);
                ImageLoader loader = new ImageLoader();
                loader.data = new ImageData[] {image.getImageData()};
                loader.save(imageFile.getPath(), SWT.IMAGE_PNG);
                imageMap.put(image, name);
            } catch (RuntimeException e) {
                return;
            }
        }
        checkClipTransContext();
        putIndent();
        // The href is relative to the SVG file and always uses '/', whatever the platform
        // separator is.
        wr.printf("<image x='%d' y='%d' width='%d' height='%d' xlink:href='%s' />\n",
                destX, destY, destWidth, destHeight, auxiliaryDirectoryRelativeName + '/' + name);
    }

    @Override
    public void drawImage(Image image, int x, int y) {
        Rectangle bounds = image.getBounds();
        // Draws the whole image at its natural size.
        drawImage(image, 0, 0, bounds.width, bounds.height, x, y, bounds.width, bounds.height);
    }


    /**
     * Characters below space (tab, newline and other controls) and <, > and & are written as hex
     * character references: '<' becomes &#x3c; and a newline &#xa;. Other characters are written
     * as-is, so the Writer's encoding must be able to hold them.
     */
    protected void putString(String string, boolean noBreakSpaces) {
        for (int i=0; i<string.length(); i++) {
            char c = string.charAt(i);
            if (noBreakSpaces && c== ' ') c = (char)160; // &#xA0; &nbsp;
            if (' ' <= c && c != '<' && c != '>' && c != '&') {
                wr.append(c);
            } else {
                wr.append('&');
                wr.append('#');
                wr.append('x');
                wr.append(Integer.toHexString(c));
                wr.append(';');
            }
        }
    }

    protected String rgb(Color color) {
        // System black and white are written by name. Other colors become zero-padded #rrggbb: red
        // 255, green 8, blue 0 give #ff0800.
        if (color.equals(getDevice().getSystemColor(SWT.COLOR_BLACK))) {
            return "black";
        }
        if (color.equals(getDevice().getSystemColor(SWT.COLOR_WHITE))) {
            return "white";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('#');
        String s = Integer.toHexString(color.getRed());
        if (s.length() == 1) {
            sb.append('0');
        }
        sb.append(s);
        s = Integer.toHexString(color.getGreen());
        if (s.length() == 1) {
            sb.append('0');
        }
        sb.append(s);
        s = Integer.toHexString(color.getBlue());
        if (s.length() == 1) {
            sb.append('0');
        }
        sb.append(s);
        return sb.toString();
    }

    protected void putIndent() {
        for (int i = 0; i < indent; i++) {
            wr.append("  ");
        }
    }

    /**
     * Count of g elements opened since the last close; any value above zero means the current
     * state is already in effect.
     */
    protected int gCount = 0;

    /**
     * Opens the groups for the current state, once per state change. With a clip, the outer group
     * carries the clip's transform, then comes a clipPath holding the rectangle, then a group that
     * applies the clip. If the transform has changed since the clip was set, an inner group adds
     * the difference; for example, a clip set under translate(10,0) with a current translate(30,0)
     * yields translate(20,0). Without a clip, a single group carries the current transform, even
     * when it is the identity.
     */
    protected void checkClipTransContext() {
        if (gCount > 0) return;
        if (currentClipping != null) {
            putIndent();
            wr.printf("<g %s>\n", getSVGTransformAttribute(currentClippingTransformation));
            indent++;
            // Raised before drawRectangle, which calls back into this method; with gCount above
            // zero that call returns at once instead of recursing.
            gCount++;
            putIndent();
            wr.printf("<clipPath id='c%d'>\n", clipCounter);
            indent++;
            drawRectangle(currentClipping);
            indent--;
            putIndent();
            wr.printf("</clipPath>\n");
            putIndent();
            wr.printf("<g clip-path='url(#c%d)'>\n", clipCounter);
            clipCounter++;
            indent++;
            gCount++;
            if (!Transformation.areEqual(currentClippingTransformation, currentTransformation)) {
                float[] relativeTr;
                // When the clip was set under the identity, the current transform is already the
                // relative one, and no inverse is needed.
                if (Transformation.isIdentity(currentClippingTransformation)) {
                    relativeTr = currentTransformation;                    
                } else {
                    relativeTr = Transformation.getComposedTransformation (
                            Transformation.getInverseTransformation(currentClippingTransformation),
                            currentTransformation);
                }
                putIndent();
                wr.printf("<g %s>\n", getSVGTransformAttribute(relativeTr));
                indent++;
                gCount++;
            }
        } else {
            putIndent();
            wr.printf("<g %s>\n", getSVGTransformAttribute(currentTransformation));
            indent++;
            gCount++;
        }
    }
    
    protected String getSVGTransformAttribute(float[] matrix) {
        // Pure translations are written in the shorter translate form; Locale.US keeps a period as
        // the decimal mark.
        if (Transformation.isTranslation(matrix)) {
            return String.format(Locale.US, "transform='translate(%f,%f)'", matrix[4], matrix[5]);
        }
        return String.format(Locale.US, "transform='matrix(%f,%f,%f,%f,%f,%f)'",
                matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);                    
    }

    protected void closeCurrentClipTransContext() {
        // Closes every open group and restores indent, leaving gCount at zero so the next drawing
        // call reopens the context.
        while (gCount > 0) {
            indent--;
            putIndent();
            wr.printf("</g>\n");
            gCount--;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // The work image is released only when this instance created it.
        if (mustDisposeWorkImage) workImage.dispose();
    }

}
