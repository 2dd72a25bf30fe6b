package com.calveria.swt.diagrams;

import com.calveria.swt.SwtResources;
import com.calveria.swt.ToolTipHandler;
import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.diagrams.displayable.FeedbackRectangle;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.geometry.Transformation;
import com.calveria.swt.graphics.DrawingKit;
import com.calveria.swt.graphics.GC;
import com.calveria.swt.graphics.SWTGC;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Manager of a canvas on which a {@link com.calveria.swt.diagrams.Diagram} is displayed and
 * edited with various tools.
 */
public class DiagramController implements EditingContext, PropertyChangeListener {

  /** Enable drawing of rectangle around every {@link Element}. For debugging purposes. */
  public static boolean DEBUG_ELEMENT_BOUNDS = false;

  /** Enable drawing of rectangle around {@link #feedbackObjects}. For debugging purposes. */
  public static boolean DEBUG_FEEDBACK_BOUNDS = false;

  /** Diagram currently associated with this controller. */
  protected Diagram diagram;

  /**
   * Control (canvas for example) associated with this controller, used to display and collect user
   * events.
   */
  protected Control control;

  /** Create diagram controller. */
  public DiagramController(Diagram diagram, int destinationKind, float scale, Control control) {
    this.diagram = diagram;
    this.destinationKind = destinationKind;
    this.scale = scale;
    // Shared SWT resources are obtained per diagram resource class and released in dispose.
    swtResources = SwtResources.getSharedInstance(diagram.getSwtResourcesClass());
    updateTransformationMatrix();
    initControl(control);
  }

  /** Return diagram associated with this controller. */
  public Diagram getDiagram() {
    return diagram;
  }

  /** Return control associated with this controller. */
  public Control getControl() {
    return control;
  }

  /** Set and initialize control to be managed by this controller. */
  public void initControl(Control control) {
    this.control = control;
    if (control != null) {
      addPaintListener();
      addMouseListener();
      addMouseMoveListener();
      addToolTipListeners();
      addMiscListeners();
      if (control instanceof Scrollable)
        addScrollListeners((Scrollable) control);
      addZoomWheelListener();

      // Only the main view gets a context menu.
      if (destinationKind == MAIN_VIEW) {
        Menu menu = new Menu(control);
        toolManager.addMenuListener(menu, Action.STYLE_MENU_POPUP);
        control.setMenu(menu);
      }
    }
  }

  //--- Resources --------------------------------------------------------------------------------

  /** Bundle of SWT resources useful to this diagram. */
  protected SwtResources swtResources;

  @Override
  public SwtResources getResources() {
    return swtResources;
  }

  //----------------------------------------------------------------------------------------------

  /** Create the tool manager associated with this diagram controller. */
  protected ToolManager createToolManager() {
    return new ToolManager(this);
  }

  /** Tool manager associated with this controller. */
  protected ToolManager toolManager = createToolManager();

  @Override
  public ToolManager getToolManager() {
    return toolManager;
  }

  /** If <code>true</code> a mouse button is down and mouse has not yet been released. */
  protected boolean mouseMove = false;

  //--- Property change support ------------------------------------------------------------------

  /** Helper for handling listeners on property changes. */
  protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  /** Add the specified property change listener to this controller. */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /** Remove the specified property change listener from this controller. */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /** Property name for current selection properties change. */
  public static final String SELECTION_PROPERTY = "selection";

  /** Property name when zoom or scroll has been changed. */
  public static final String ZOOM_SCROLL_PROPERTY = "zoomOrScroll";

  /** Property name when outline window rectangle has been moved.. */
  public static final String OUTLINE_WINDOW_PROPERTY = "outlineWindow";

  //--- Detailed diagram properties --------------------------------------------------------------

  @Override
  public float getZoom() {
    return zoom;
  }

  @Override
  public float[] getTransformationMatrix() {
    return transformationMatrix;
  }

  /** Set scale, window origin and control origin. */
  public void setScaleWindowAndMediumOrigin(float scale, float[] windowOrigin, float[] mediumOrigin) {
    this.scale = scale;
    this.windowOrigin[0] = windowOrigin[0];
    this.windowOrigin[1] = windowOrigin[1];
    this.mediumOrigin[0] = mediumOrigin[0];
    this.mediumOrigin[1] = mediumOrigin[1];
    updateTransformationMatrix();
  }

  //--- Controller lifecycle ---------------------------------------------------------------------

  /** Kind of destination, indicating usage of the controller. */
  protected int destinationKind = 0;

  /** Return kind of destination, indicating usage of the controller. */
  public int getDestinationKind() {
    return destinationKind;
  }

  /** Initiate the redisplay of graphics when known as damaged. */
  protected void addPaintListener() {
    control.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent ev) {
        // The first paint refreshes the zoom and scroll indicators once the control has a real
        // size.
        paintCounter++;
        if (paintCounter == 1)
          updateZoomScrollIndicators();

        // An outline destination refits the whole diagram on every paint, so its matrix always
        // tracks the current element bounds.
        if (destinationKind == OUTLINE_VIEW) {
          setFitToPageZoom();
          updateTransformationMatrix();
        }

        GC gc = new SWTGC(ev.gc);
        // Background, debug bounds and elements draw in diagram coordinates through this
        // transform.
        initializeGcTransform(gc);
        EditingContext context = DiagramController.this;

        // Display diagram content
        diagram.initializeGc(gc, context);
        diagram.displayBackground(gc, context);

        // Display debugging information
        if (DEBUG_ELEMENT_BOUNDS) {
          for (Element element : selectedElementList) {
            element.getBounds(DrawingKit.workRectangle2, context);
            gc.setForeground(getResources().getSystemColor(SWT.COLOR_RED));
            gc.setBackground(getResources().getSystemColor(SWT.COLOR_YELLOW));
            DrawingKit.drawRectangle(gc, DrawingKit.workRectangle2, false);
          }
          diagram.resetGc(gc, context);
        }
        if (DEBUG_FEEDBACK_BOUNDS) {
          for (Displayable feedback : feedbackObjects) {
            feedback.getBounds(DrawingKit.workRectangle2, context);
            gc.setForeground(getResources().getSystemColor(SWT.COLOR_RED));
            gc.setBackground(getResources().getSystemColor(SWT.COLOR_YELLOW));
            DrawingKit.drawRectangle(gc, DrawingKit.workRectangle2, false);
          }
          diagram.resetGc(gc, context);
        }

        // Display diagram elements
        diagram.displayElements(gc, context);
        // The transform is cleared before feedback objects are drawn, so each feedback object
        // handles its own coordinates.
        gc.setTransform(null);

        // Display feedback objects
        for (Displayable feedbackObject : feedbackObjects) {
          // Each feedback object starts from a reset GC, so settings left by the previous one do
          // not carry over.
          diagram.resetGc(gc, context);
          feedbackObject.display(gc, context);
        }

        // Paint consumed every pending damage, so the merged rectangle goes back to null and the
        // next invalidation starts a fresh union instead of being skipped as already covered.
        Geometry.setNullRectangle(mergedDamagedRectangle);
      }
    });
  }

  /** Return service graphic context, useful for getting font metrics for edge drawing for example. */
  @Override
  public GC getServiceGc() {
    // The service GC is created once, lazily, and reused. It is tied to the control when there is
    // one, otherwise to the current display, and is reset before each use.
    if (serviceGc == null) {
      // When there is no control, a display must be current on the calling thread.
      serviceGc = (control != null ? new SWTGC(control) : new SWTGC(Display.getCurrent()));
      initializeGcTransform(serviceGc);
      diagram.initializeGc(serviceGc, this);
    }
    diagram.resetGc(serviceGc, this);
    return serviceGc;
  }

  /** Current zoom factor. */
  protected float zoom = 1;

  /** When <code>true</code>, element bounds must be kept inside of control bounds. */
  protected boolean autoFitToPage = false;

  /**
   * Origin of current visible area within the medium, expressed in diagram's coordinates.
   */
  protected float windowOrigin[] = {0, 0};

  /**
   * Origin of current visible area within the medium, expressed in control's coordinates.
   */
  protected float mediumOrigin[] = {0, 0};

  /** Overall transformation from diagram to control coordinates. */
  protected float[] transformationMatrix;

  /** Service graphic context. */
  protected GC serviceGc;

  /** Current scale factor between diagram attribute coordinates, and diagram coordinates. */
  protected float scale;

  /** Number of paint events received. */
  protected int paintCounter = 0;

  /** Update transformation matrix according to zoom and scrolls. */
  protected void updateTransformationMatrix() {
    // Diagram attribute units are scaled twice, first by the scale and then by the user zoom; for
    // example scale 0.5 and zoom 2 give an overall factor of 1.
    float transformationScale = zoom * scale;
    transformationMatrix = Transformation.newTransformation(
        transformationScale, transformationScale, windowOrigin, mediumOrigin);
  }

  /** Configure the given graphic to take into account current zoom and scroll. */
  public void initializeGcTransform(GC gc) {
    // An identity matrix clears the transform instead of allocating one. The SWT Transform is
    // disposed right after it is set, since the GC keeps its own copy of the values.
    if (Transformation.isIdentity(transformationMatrix)) {
      gc.setTransform(null);
    } else {
      Transform transform = new Transform(gc.getDevice(), transformationMatrix);
      gc.setTransform(transform);
      transform.dispose();
    }
  }

  /** Perform all actions needed to reflect a change in the zoom factor or a scroll change. */
  public void zoomOrScrollChanged() {
    updateTransformationMatrix();
    invalidateRectangle(null);
    updateZoomScrollIndicators();
  }

  /**
   * Update indicators of zoom toolbar and scrollbar, based on {@link #windowOrigin} and
   * {@link #zoom}.
   */
  public void updateZoomScrollIndicators() {
    // Resize and move events can arrive during disposal, so indicators are not updated on a
    // disposed control.
    if (control.isDisposed())
      return;
    toolManager.updateZoomToolbar();
    updateScrollBars();
    propertyChangeSupport.firePropertyChange(ZOOM_SCROLL_PROPERTY, null, null);
  }

  /** Change zoom according to given (unparsed) text. */
  public void modifyZoom(String text) {
    zoom = stringToZoom(text);
    zoomOrScrollChanged();
  }

  /** Return the string to display that indicates the given zoom. */
  public String zoomToString(float zoom) {
    float percent = zoom * 100;
    // Above 20% whole percents are shown, below it one decimal; for example zoom 0.125 shows
    // "12.5%" and zoom 1.5 shows "150%".
    String format = (percent > 20 ? "%.0f%%" : "%.1f%%");
    return String.format(Locale.getDefault(), format, percent);
  }

  /** Return the zoom corresponding to the given (unparsed) text. */
  public float stringToZoom(String text) {
    float percent;
    NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
    try {
      Number number = format.parse(text);
      percent = number.floatValue();
      // Unparsable, infinite, NaN or tiny values keep the current zoom. The parser reads a leading
      // number, so "150%" gives 1.5.
      if (Float.isInfinite(percent) || Float.isNaN(percent) || percent < 0.001)
        return zoom;
    } catch (ParseException e) {
      return zoom;
    }
    return percent / 100;
  }

  /** Increase zoom a little. */
  public void increaseZoom() {
    // Zoom steps are a factor of 1.25; increase then decrease returns close to the original value,
    // subject to float rounding.
    zoom *= 1.25f;
  }

  /** Decrease zoom a little. */
  public void decreaseZoom() {
    zoom /= 1.25f;
  }

  /** Set zoom to fit whole diagram in control's client area. */
  public void setFitToPageZoom() {
    adjustZoomAndScrollsToRectangle(diagram.getElementsBounds(this));
  }

  /** Set zoom and scroll to best fit given rectangle into control's client area. */
  public void adjustZoomAndScrollsToRectangle(float[] rectangle) {
    // A rectangle with no width or no height is treated as empty and leaves zoom and scroll
    // unchanged, which also avoids a division by zero below.
    if (rectangle[0] >= rectangle[2] || rectangle[1] >= rectangle[3])
      return;  // Handle this case like the empty rectangle.

    // Apply a slightly larger rectangle.
    rectangle = Geometry.copyPoints(rectangle);
    addPaddingToRectangle(rectangle);

    // Compute minimum of zooms
    float[] oldVisibleArea = getVisibleAreaBounds();
    // The new zoom scales the current zoom by the ratio of visible size to target size; for
    // example zoom 1, visible width 800 and padded rectangle width 400 gives zoomx 2.
    float zoomx = zoom * (oldVisibleArea[2] - oldVisibleArea[0]) / (rectangle[2] - rectangle[0]);
    float zoomy = zoom * (oldVisibleArea[3] - oldVisibleArea[1]) / (rectangle[3] - rectangle[1]);
    // A NaN or near-zero ratio, for example from an empty visible area, keeps the current zoom
    // rather than collapsing the view.
    if (Float.isNaN(zoomx) || zoomx < 0.001)
      zoomx = zoom;
    if (Float.isNaN(zoomy) || zoomy < 0.001)
      zoomy = zoom;
    // The smaller of the two zooms is used so that the rectangle fits in both directions.
    zoom = Math.min(zoomx, zoomy);

    // Scroll to the top left corner of the rectangle to fit
    windowOrigin[0] = rectangle[0];
    windowOrigin[1] = rectangle[1];
  }

  /** Reset scrolls to initial diagram offset. */
  public void resetScrollToOrigin() {
    windowOrigin[0] = 0;
    windowOrigin[1] = 0;
    zoomOrScrollChanged();
  }

  /** Reveal given element by adjusting scrolls as needed. */
  public void revealElement(Element element) {
    float[] rectangle = new float[4];
    element.getBounds(rectangle, this);
    adjustScrollsToRectangle(rectangle);
  }

  /** Adust scrolls to reveal the given rectangle. */
  public void adjustScrollsToRectangle(float[] rectangle) {
    if (rectangle[0] >= rectangle[2] || rectangle[1] >= rectangle[3])
      return;  // Handle this case like the empty rectangle.

    // Compute full bounds
    float[] visibleArea = getVisibleAreaBounds();
    if (!Geometry.rectangleContainsRectangle(visibleArea, rectangle)) {
      // The translation brings the rectangle just inside the visible area, and an extra third of
      // the visible size in the same direction leaves room around it; for example a width of 900
      // adds 300.
      float[] delta = Geometry.amountToTranslateWithin(rectangle, visibleArea);
      float widthThird = (visibleArea[2] - visibleArea[0]) / 3f;
      float heightThird = (visibleArea[3] - visibleArea[1]) / 3f;
      if (delta[0] != 0)
        windowOrigin[0] -= delta[0] + (delta[0] >= 0 ? widthThird : -widthThird);
      if (delta[1] != 0)
        windowOrigin[1] -= delta[1] + (delta[1] >= 0 ? heightThird : -heightThird);
    }
  }

  /** Apply some padding quantity to the given rectangle. */
  public void addPaddingToRectangle(float[] rectangle) {
    // The margin is 5% of the smaller side on every edge; for example a 200 x 100 rectangle grows
    // by 5 on each side. Degenerate rectangles are left unchanged.
    float dimension = Math.min(
        rectangle[2] - rectangle[0], rectangle[3] - rectangle[1]);
    if (dimension <= 0)
      return;
    float margin = 0.05f * dimension;
    Geometry.expandRectangle(rectangle, margin, margin);
  }

  /** Return diagram bounds visible in control. */
  public float[] getVisibleAreaBounds() {
    if (control != null) {
      float[] visibleBounds = getControlBounds();
      // Control client bounds are mapped back through the current matrix, so the result is in
      // diagram coordinates and changes with both zoom and scroll.
      Transformation.inverseTransform(transformationMatrix, visibleBounds);
      return visibleBounds;
    } else {
      // With no control, the visible area is taken to be the element bounds.
      return getDiagram().getElementsBounds(this);
    }
  }

  /** Return bounds of control. */
  protected float[] getControlBounds() {
    Rectangle r = (control instanceof Scrollable
        ? ((Scrollable) control).getClientArea()
            : control.getBounds());
    return new float[] {r.x, r.y, r.x + r.width, r.y + r.height};
  }

  /** Created to avoid invalidating rectangle every time system asks for a paint. */
  private float[] mergedDamagedRectangle = new float[4];
  {
    Geometry.setNullRectangle(mergedDamagedRectangle);
  }

  /** Redraw given rectangle, expressed in diagram coordinates. */
  public void invalidateRectangle(float[] damagedRectangle) {

    // The whole-control path checks disposal because it can run from property events after the
    // widget is gone; the partial path below assumes a live control.
    if (damagedRectangle == null) {
      Geometry.setLargestRectangle(mergedDamagedRectangle);
      if (!control.isDisposed())
        control.redraw();
      return;
    }

    if (damagedRectangle[0] >= damagedRectangle[2] || damagedRectangle[1] >= damagedRectangle[3])
      return;  // Nothing to redraw

    // A damaged rectangle is skipped only when both of its corners lie inside the pending merged
    // zone, because that zone is already queued for redraw.
    if (Geometry.rectangleContainsPoint(
        mergedDamagedRectangle, damagedRectangle[0], damagedRectangle[1])
        && Geometry.rectangleContainsPoint(
            mergedDamagedRectangle, damagedRectangle[2], damagedRectangle[3]))
      return;  // Already redrawing this zone

    // Make union of all damaged rectangles
    Geometry.rectangleMergeWithRectangle(mergedDamagedRectangle, damagedRectangle);

    // Convert rectangle to control coordinates
    float x1 = Transformation.transformX(transformationMatrix,
        mergedDamagedRectangle[0], mergedDamagedRectangle[1]);
    float y1 = Transformation.transformY(transformationMatrix,
        mergedDamagedRectangle[0], mergedDamagedRectangle[1]);
    float x2 = Transformation.transformX(transformationMatrix,
        mergedDamagedRectangle[2], mergedDamagedRectangle[3]);
    float y2 = Transformation.transformY(transformationMatrix,
        mergedDamagedRectangle[2], mergedDamagedRectangle[3]);

    // Finally limit repaint to the given damaged zone
    control.redraw(Math.round(x1) - 1, Math.round(y1) - 1,
        Math.round(x2 - x1) + 2, Math.round(y2 - y1) + 2, false);
  }

  /** Construct and return zoom in action. */
  public Action getZoomInAction() {
    return new Action.Stub("Zoom In", swtResources.getImage("full/etool16/zoomplus.gif"),
        Action.STYLE_BUTTON) {
      @Override
      public void run() {
        increaseZoom();
        setAutoFitToPage(false);
        zoomOrScrollChanged();
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }};
  }

  /** Construct and return zoom out action. */
  public Action getZoomOutAction() {
    return new Action.Stub("Zoom Out", swtResources.getImage("full/etool16/zoomminus.gif"),
        Action.STYLE_BUTTON) {
      @Override
      public void run() {
        decreaseZoom();
        setAutoFitToPage(false);
        zoomOrScrollChanged();
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }};
  }

  /** Construct and return fit to page action. */
  public Action getFitToPageAction() {
    return new Action.Stub("Fit To Page", swtResources.getImage("full/etool16/fit_to_page.gif"),
        Action.STYLE_DEFAULT) {
      @Override
      public int getVisibility() {
        return (isAutoFitToPage() ? Action.VISIBILITY_GRAYED : Action.VISIBILITY_ACTIVE);
      }
      @Override
      public void run() {
        setFitToPageZoom();
        zoomOrScrollChanged();
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }};
  }

  /** Construct and return action to keep zoom fit to page. */
  public Action getAutoFitToPageAction() {
    return new Action.Stub("AutoFit", swtResources.getImage("full/etool16/locked_fit_to_page.gif"),
        Action.STYLE_BOOLEAN_STATE | Action.STYLE_BUTTON) {
      @Override
      public void run() {
        autoFitToPage = !autoFitToPage;
        setFitToPageZoom();
        zoomOrScrollChanged();
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }
      @Override
      public boolean getBooleanState() {
        return autoFitToPage;
      }};
  }

  //--- Scrolling --------------------------------------------------------------------------------

  /**
   * Identify when a {@link #ZOOM_SCROLL_PROPERTY} of the main controller or an
   * {@link #OUTLINE_WINDOW_PROPERTY} of the outline controller is changed.
   */
  @Override
  public void propertyChange(PropertyChangeEvent ev) {
    // An outline controller listens to the main controller. The main controller's visible area is
    // mirrored as one FeedbackRectangle, created on first use.
    if (ZOOM_SCROLL_PROPERTY.equals(ev.getPropertyName()) && destinationKind == OUTLINE_VIEW) {
      // The event source must be a DiagramController.
      DiagramController mainDiagramController = (DiagramController) ev.getSource();
      float[] visibleBounds = mainDiagramController.getVisibleAreaBounds();
      FeedbackRectangle feedbackRectangle = getFeedbackObject(FeedbackRectangle.class);
      if (feedbackRectangle == null) {
        feedbackRectangle = new FeedbackRectangle();
        feedbackObjects.add(feedbackRectangle);
      }
      feedbackRectangle.setRectangle(visibleBounds);
      invalidateRectangle(null);
    }

    // The main controller takes the top-left corner of the rectangle the outline window was
    // dragged to as its new window origin.
    if (OUTLINE_WINDOW_PROPERTY.equals(ev.getPropertyName()) && destinationKind == MAIN_VIEW) {
      float[] rect = (float[]) ev.getNewValue();
      windowOrigin[0] = rect[0];
      windowOrigin[1] = rect[1];
      zoomOrScrollChanged();
    }
  }

  /** Reference rectangle for moving the outline window. */
  protected float[] initialOutlineWindowRectangle;

  /** Change windowOrigin when the outline window rectangle is moved. */
  protected void moveOutlineWindow(float[] point, int step) {
    // A FeedbackRectangle must already exist; it is created on the first zoom or scroll event from
    // the main controller.
    FeedbackRectangle feedbackRectangle = getFeedbackObject(FeedbackRectangle.class);
    float[] oldRect = feedbackRectangle.getRectangle();

    // First step
    if (step == 1)
      initialOutlineWindowRectangle = oldRect;

    // Compute moved feedback rectangle
    float[] newRect = Geometry.copyPoints(oldRect);
    // The rectangle is recentered on the mouse point, keeping its size.
    Geometry.translatePointsBy(newRect,
        point[0] - (oldRect[0] + oldRect[2]) / 2f,
        point[1] - (oldRect[1] + oldRect[3]) / 2f);

    // Intermediate step
    invalidateRectangle(oldRect);
    feedbackRectangle.setRectangle(newRect);
    invalidateRectangle(newRect);

    // Final step
    if (step == -1)
      propertyChangeSupport.firePropertyChange(
          OUTLINE_WINDOW_PROPERTY, initialOutlineWindowRectangle, newRect);
  }

  /**
   * Return the full bounds to use when asking for current scroll in scrollbars.
   */
  protected float[] getTotalBoundsForScrolling() {
    // Scroll range is the padded element bounds merged with the visible area, so the thumb never
    // exceeds the range when the view is scrolled past the elements.
    float[] rectangle = Geometry.copyPoints(diagram.getElementsBounds(this));
    addPaddingToRectangle(rectangle);
    Geometry.rectangleMergeWithRectangle(rectangle, getVisibleAreaBounds());
    return rectangle;
  }

  /** Add listeners for the change of selection in a scrollbar. */
  protected void addScrollListeners(Scrollable canvas) {
    ScrollBar hBar = canvas.getHorizontalBar();
    if (hBar != null) {
      hBar.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent ev) {
          float[] totalBounds = getTotalBoundsForScrolling();
          // A scrollbar selection is an offset from the left of the total bounds, which matches
          // how updateScrollBars sets it.
          windowOrigin[0] = totalBounds[0] + hBar.getSelection();
          zoomOrScrollChanged();
        }});
    }

    ScrollBar vBar = canvas.getVerticalBar();
    if (vBar != null) {
      vBar.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent ev) {
          float[] totalBounds = getTotalBoundsForScrolling();
          windowOrigin[1] = totalBounds[1] + vBar.getSelection();
          zoomOrScrollChanged();
        }});
    }

    if (hBar != null) {
      canvas.addMouseWheelListener(new MouseWheelListener() {
        @Override
        public void mouseScrolled(MouseEvent ev) {
          if ((ev.stateMask & SWT.SHIFT) != 0) {
            boolean wheelUp = (ev.count > 0);
            // Shift with the wheel scrolls horizontally by one increment; like the selection
            // listener, the new origin is the selection measured from the total bounds' left,
            // once the bars are brought up to date with those bounds (elements may have moved).
            updateScrollBars();
            windowOrigin[0] = getTotalBoundsForScrolling()[0] + Math.round(hBar.getSelection() +
                (wheelUp ? -hBar.getIncrement() : hBar.getIncrement()));
            zoomOrScrollChanged();
          }
        }});
    }
  }

  /**
   * Update control scroll bars to account current window origin and diagram size.
   */
  public void updateScrollBars() {
    if (control instanceof Scrollable) {
      Scrollable scrollable = (Scrollable) control;

      float[] totalBounds = getTotalBoundsForScrolling();
      float[] visibleBounds = getVisibleAreaBounds();
      ScrollBar hBar = scrollable.getHorizontalBar();
      if (hBar != null) {
        hBar.setMinimum(0);
        // Range, thumb and selection are rounded diagram sizes measured from the total bounds
        // origin, with a minimum of 0. The page increment is one thumb and the line increment is a
        // tenth of it.
        hBar.setMaximum(Math.round(totalBounds[2] - totalBounds[0]));
        hBar.setThumb(Math.round(visibleBounds[2] - visibleBounds[0]));
        hBar.setPageIncrement(hBar.getThumb());
        // With a thumb under 10 the integer division gives a line increment of 0.
        hBar.setIncrement(hBar.getThumb() / 10);
        hBar.setSelection(Math.round(visibleBounds[0] - totalBounds[0]));
      }

      ScrollBar vBar = scrollable.getVerticalBar();
      if (vBar != null) {
        vBar.setMinimum(0);
        vBar.setMaximum(Math.round(totalBounds[3] - totalBounds[1]));
        vBar.setThumb(Math.round(visibleBounds[3] - visibleBounds[1]));
        vBar.setPageIncrement(vBar.getThumb());
        vBar.setIncrement(vBar.getThumb() / 10);
        vBar.setSelection(Math.round(visibleBounds[1] - totalBounds[1]));
      }
    }
  }

  /** Add listener to manage zoom by using Ctrl key and mouse wheel. */
  protected void addZoomWheelListener() {
    if (destinationKind != MAIN_VIEW)
      return;

    control.addMouseWheelListener(new MouseWheelListener() {
      @Override
      public void mouseScrolled(MouseEvent ev) {
        if ((ev.stateMask & SWT.CONTROL) != 0) {
          boolean wheelUp = (ev.count > 0);
          if (wheelUp)
            increaseZoom();
          else
            decreaseZoom();
          zoomOrScrollChanged();
        }
      }
    });
  }

  //--- Management feedback objects --------------------------------------------------------------

  /**
   * Pair of integer (feedback kind) and {@link Displayable} (feedback object). An object of this
   * class is never visible from outside this class.  {@link #equals(Object)} and
   * {@link #hashCode()} are overwritten for use in containers.
   */
  private static class Managed {
    int type;
    Displayable object;
    Managed(int type, Displayable object) {
      this.type = type;
      this.object = object;
    }
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Managed))
        return false;
      Managed other = (Managed) obj;
      // Objects are compared by reference, so two equal but distinct displayables count as
      // distinct managed items.
      if (other.type != type || other.object != object)
        return false;
      return true;
    }
    @Override
    public int hashCode() {
      // The hash adds the type to the object's hash, while equals compares objects by identity; an
      // object whose equals differs from identity may still share a hash with an unequal object.
      return type + object.hashCode();
    }
    @Override
    public String toString() {
      return "[" + type + ", " + object + "]";
    }
  }

  /** List of items previously built in associated diagram. */
  private final List<Managed> managedFeedbackObjects = new ArrayList<Managed>();

  /**
   * Remove all managed items of the given feedback type.
   * <b>IMPORTANT</b>: This method does <b>NOT</b> remove these items from {@link #feedbackObjects}.
   */
  private void clearManaged(int type) {
    // Only the bookkeeping entries are removed. Callers must remove the displayables from
    // feedbackObjects themselves.
    for (Iterator<Managed> i = managedFeedbackObjects.iterator(); i.hasNext();) {
      Managed managed = i.next();
      if (managed.type == type) {
        i.remove();
      }
    }
  }

  /** Return list of feedback objects previously built for the given feedback type. */
  private List<Displayable> getManaged(int type) {
    List<Displayable> result = new ArrayList<Displayable>();
    for (Managed managed : managedFeedbackObjects)
      if (managed.type == type)
        result.add(managed.object);
    return result;
  }

  /**
   * Replace former items of the given feedback type by the given ones, skipping duplicates.
   */
  private void setManaged(List<Displayable> newObjects, int type) {
    clearManaged(type);
    for (int i = 0, size = newObjects.size(); i < size; i++) {
      Displayable currentElement = newObjects.get(i);
      boolean alreadyDone = false;
      // Duplicates are found by reference among earlier entries, quadratic in list size, so each
      // object is recorded once per type.
      for (int j = 0; j < i; j++) {
        if (currentElement == newObjects.get(j)) {
          alreadyDone = true;
          break;
        }
      }
      if (!alreadyDone) {
        managedFeedbackObjects.add(new Managed(type, currentElement));
      }
    }
  }

  /**
   * Create and replace old feedback objects of the given feedback type by those provided by the
   * given elements.
   */
  private void updateManagedFeedback(int type, List<Element> elements) {
    // Old feedback of this type is removed by reference from the display list before new feedback
    // is requested. Managed types are TYPE_CLICK for selection, TYPE_HOVER_ENTER for hover and
    // TYPE_PERMANENT for permanent feedback.
    feedbackObjects.removeAll(getManaged(type));
    clearManaged(type);
    List<Displayable> managedFeedbackObjects = new ArrayList<Displayable>();
    for (Element element : elements)
      element.getSelectionFeedback(type, managedFeedbackObjects, this);
    setManaged(managedFeedbackObjects, type);
    // All produced objects are added to the display list, including duplicates, even though only
    // distinct ones are recorded as managed.
    feedbackObjects.addAll(managedFeedbackObjects);
  }

  /** Invalidate visual area associated with previous feedback for the given feedback type. */
  private void invalidateManagedFeedback(int type) {
    for (Displayable feedbackObject : getManaged(type)) {
      invalidate(feedbackObject);
    }
  }

  //--- Permanent feedback -----------------------------------------------------------------------

  /** Recompute all permanent feedback items. */
  public void updateAllPermanentFeedback() {
    updateManagedFeedback(TYPE_PERMANENT, getDiagram().getElements());
  }

  /** Recompute all permanent feedback items for the given elements list. */
  public void updatePermanentFeedback(List<Element> elements) {
    updateManagedFeedback(TYPE_PERMANENT, elements);
  }

  /** Invalidate all permanent feedback items. */
  public void invalidatePermanentFeedback() {
    invalidateManagedFeedback(TYPE_PERMANENT);
  }

  //--- Hovered elements feedback ----------------------------------------------------------------

  /** Last element area touched by the mouse. */
  private final List<Element> hoveredElements = new ArrayList<Element>();

  /**
   * Find elements hovered at the given point.
   */
  private void findHoveredElementsUnder(float[] point)  {
    // Elements hovered last time are tested first with TYPE_HOVER_EXIT, then the others topmost
    // first with TYPE_HOVER_ENTER.
    workElementList.clear();
    float[] detectionRectangle = detectionRectangle(point);
    for (Element element : hoveredElements)
      element.hitTesting(point, detectionRectangle, TYPE_HOVER_EXIT, workElementList, this);
    for (int i = diagram.getElements().size() - 1; i >= 0; i--) {
      Element element = diagram.getElements().get(i);
      if (!hoveredElements.contains(element))
        element.hitTesting(
            point, detectionRectangle, TYPE_HOVER_ENTER, workElementList, this);
    }
    hoveredElements.clear();
    // Lists with two or more hits are deduplicated through a HashSet, which loses hit order; a
    // single hit keeps its list.
    hoveredElements.addAll(workElementList.size() < 2 ? workElementList : new HashSet<Element>(workElementList));
  }

  //--- Selecting elements -----------------------------------------------------------------------

  /** Elements currently selected in the diagram. */
  protected List<Element> selectedElementList = new ArrayList<Element>();

  /** Set of elements currently selected in the diagram. */
  protected Set<Element> selectedElementSet = new HashSet<Element>();

  /** Working list of element used for selection or hovering. */
  protected List<Element> workElementList = new ArrayList<Element>();

  /** Return the currently selected element. */
  public List<Element> getSelectedElements() {
    return selectedElementList;
  }

  /**
   * Change current selection to given element list. This does not check if new indeed selected
   * elements are available in the controlled diagram.
   */
  public void setSelectedElements(Collection<Element> selectedElements) {
    // New list and set copies are made so later changes to the caller's collection do not affect
    // the selection. No check is made that the elements belong to the diagram.
    List<Element> oldSelectedElementList = selectedElementList;
    selectedElementList = new ArrayList<Element>(selectedElements);
    selectedElementSet = new HashSet<Element>(selectedElements);
    toolManager.refreshSelectionDependentToolBars();
    propertyChangeSupport.firePropertyChange(SELECTION_PROPERTY, oldSelectedElementList, selectedElementList);
  }

  /** Return <code>true</code> if given element is selected. */
  public boolean isSelected(Element element) {
    return selectedElementSet.contains(element);
  }

  /** Return reference selection in this diagram. */
  public Element getPrimarySelection() {
    // The primary selection is the last element of the list; an empty list gives null.
    return (selectedElementList.isEmpty() ? null : selectedElementList.get(
        selectedElementList.size() - 1));
  }

  //--- Moving handles and elements --------------------------------------------------------------

  /** Last event state mask. */
  protected int lastEventStateMask;

  /** State mask of last mouse down event. */
  protected int lastMouseDownStateMask;

  /** Button of last mouse down event. */
  protected int lastMouseDownButton;

  /** Full set of elements touched since the beginning of current action. */
  protected Set<Element> touchedElements = new HashSet<Element>();

  /** Click and release mouse to select and move diagram elements and handles. */
  protected void addMouseListener() {
    control.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent ev) {
        // Clicked point is converted to diagram coordinates. All move state is reset before every
        // press, including in outline mode. Only the left button starts a drag: the popup menu
        // takes the release of the others.
        lastEventStateMask = ev.stateMask;
        lastMouseDownStateMask = ev.stateMask;
        lastMouseDownButton = ev.button;
        clickedPoint[0] = ev.x;
        clickedPoint[1] = ev.y;
        Transformation.inverseTransform(transformationMatrix, clickedPoint);
        mouseMove = (ev.button == 1);
        movingElements.clear();
        movingElementOffsets.clear();
        movingElementHandles.clear();
        movingStepIndex = (ev.button == 1 ? 0 : -1);
        touchedElements.clear();
        // Only the main view selects or moves on click; others just track the press for dragging.
        if (destinationKind != MAIN_VIEW)
          return;

        // First try to search handle to move
        boolean shiftDown = ((ev.stateMask & SWT.SHIFT) != 0 || (ev.stateMask & SWT.CONTROL) != 0);
        // Handles are tried before elements, so a handle on top of an element wins and the
        // selection is left unchanged.
        Handle clickedHandle = searchHandleUnder(clickedPoint);
        if (clickedHandle != null) {
          clickedHandle.click(clickedPoint, DiagramController.this);
          prepareMoveHandle(clickedHandle);
          return;
        }

        // Second try to search elements to move
        Element clickedElement = findElementUnder(clickedPoint);

        // Third full invalidate region touched by selected elements, and add silently new elements
        // that might be useful.
        // This ensures full deletion of handles of former selected element, and fasten deletion of
        // handles of new element.
        for (Element e : selectedElementList)
          invalidate(e);

        // Fourth update current selection
        if (shiftDown)
          updateSelectionShifted(clickedElement);
        else
          updateSelectionUnshifted(clickedElement);

        // Fifth full invalidate region touched by selected elements to redisplay correct handles
        for (Element e : selectedElementList)
          invalidate(e);

        //Sixth plan element displacement
        if (clickedElement != null)
          prepareMoveElement(clickedElement);

        // Seventh full invalidate region touched by last selected element (new and former ones)
        invalidateSelectionFeedback();
        updateSelectionFeedback();
        invalidateSelectionFeedback();

        if (clickedElement != null)
          clickedElement.click(null, clickedPoint, DiagramController.this);
      }

      @Override
      public void mouseUp(MouseEvent ev) {
        lastEventStateMask = ev.stateMask;
        // A release after at least one drag step sends a final step -1 so the drag finishes; a
        // plain click does not call moving.
        if (movingStepIndex > 0) {
          movingStepIndex = -1;
          moving();
        }
        movingStepIndex = -1;
        mouseMove = false;

        // Execute default action on dubble click
        if (ev.count >= 2)
          toolManager.executeDefaultAction();
      }
    });
  }

  /**
   * Suspend move detection, until {@link #resumeMove()} is called. For use in modal dialogs by
   * tools.
   */
  @Deprecated
  public void suspendMove() {
    movingStepIndex = -1;
    mouseMove = false;
  }

  /**
   * Resume move detection, last called to {@link #suspendMove()}. For use in modal dialogs by
   * tools.
   */
  @Deprecated
  public void resumeMove() {
    movingStepIndex = 1;
    mouseMove = true;
  }

  /**
   * Wait for press (when <code>mouseDown</code> is <code>true</code>) or release (otherwise) of
   * mouse button before returning. Does it synchronously (blocking).
   */
  public int waitMouseClick(boolean mouseDown) {
    Display display = Display.getCurrent();
    final boolean[] wait = {true};

    MouseAdapter mouseAdapter = new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent ev) {
        if (mouseDown)
          wait[0] = false;
      }

      @Override
      public void mouseUp(MouseEvent ev) {
        if (!mouseDown)
          wait[0] = false;
      }
    };
    control.addMouseListener(mouseAdapter);
    // Capture keeps mouse events coming to this control while the nested loop runs. The call
    // blocks the UI thread until the expected press or release and always returns 0.
    control.setCapture(true);
    while (wait[0]) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    control.setCapture(false);
    control.removeMouseListener(mouseAdapter);
    return 0;
  }

  /**
   * Similar to {@link #findElementUnder(float[], int)}, but find the first element of the given
   * class.
   */
  @SuppressWarnings("unchecked")
  public <T> T findElementUnder(float[] detectionPoint, float[] detectionRectangle,
      int type, Class<T> elementClass) {
    Element element;
    // Elements are scanned from last to first, so the topmost drawn element wins. The first hit of
    // the class is returned, even from a lower element's hit list.
    for (int i = diagram.getElements().size() - 1; i >= 0; i--) {
      element = diagram.getElements().get(i);
      workElementList.clear();
      element.hitTesting(detectionPoint, detectionRectangle, type, workElementList, this);
      for (Element each : workElementList)
        if (elementClass.isInstance(each))
          return (T) each;
    }
    return null;
  }

  /**
   * Return the topmost element under the given detection point.
   */
  public Element findElementUnder(float[] detectionPoint) {
    return findElementUnder(detectionPoint, TYPE_CLICK);
  }

  /**
   * Return the topmost element under the given detection point, using the given hit testing type.
   */
  private Element findElementUnder(float[] detectionPoint, int type) {
    return findElementUnder(detectionPoint, detectionRectangle(detectionPoint), type, Element.class);
  }

  /** Return the topmost Element of the specified class under the detection point. */
  public <T> T findElementUnder(float[] detectionPoint, Class<T> elementClass) {
    return findElementUnder(detectionPoint, detectionRectangle(detectionPoint), TYPE_CLICK, elementClass);
  }

  /** Return detection rectangle for the given pick point, in diagram coordinates. */
  protected float[] detectionRectangle(float[] detectionPoint) {
    // The detection margin is 3 control pixels turned into diagram units at the current zoom, so
    // picking stays the same size on screen.
    float pixels = 3;
    float w = Transformation.vectorInverseTransformX(transformationMatrix, pixels, 0);
    float h = Transformation.vectorInverseTransformY(transformationMatrix, 0, pixels);
    return new float[] {detectionPoint[0] - w, detectionPoint[1] - h,
        detectionPoint[0] + w, detectionPoint[1] + h};
  }

  /**
   * Return the topmost feedback object containing the given point. Note that return the first
   * feedback object and not the best one.
   */
  public Displayable searchFeedbackObjectUnder(float[] point) {
    float[] handleBounds = new float[4];
    // Feedback objects are checked in list order and the first one whose bounds contain the point
    // is returned, not the best match.
    for (Displayable feedbackObject : feedbackObjects) {
      feedbackObject.getBounds(handleBounds, this);
      if (Geometry.rectangleContainsPoint(handleBounds, point[0], point[1]))
        return feedbackObject;
    }
    return null;
  }

  /** Return reference handle containing the given point, or <code>null</code>. */
  public Handle searchHandleUnder(float[] point) {
    for (Displayable feedbackObject : feedbackObjects) {
      if (feedbackObject instanceof Handle) {
        Handle handle = (Handle) feedbackObject;
        if (handle.hitTesting(point, this))
          return handle;
      }
    }
    return null;
  }

  /**
   * Update selected elements list to bring the given element to the top of selection. In this
   * unshifted selection mode, don't select anything if the given element is <code>null</code>, and
   * keep selection unchanged if the given element was already in the list.
   */
  protected void updateSelectionUnshifted(Element clickedElement) {
    if (clickedElement != null && isSelected(clickedElement)) {
      if (clickedElement != getPrimarySelection()) {
        // Clicking an already selected element moves it to the end and makes it primary, without
        // firing a selection change.
        selectedElementList.remove(clickedElement);
        selectedElementList.add(clickedElement);
      }
    } else {
      List<Element> oldSelectedElementList = selectedElementList;
      // A new list replaces the old one so the fired event carries two distinct lists; the set is
      // cleared in place.
      selectedElementList = new ArrayList<Element>();
      selectedElementSet.clear();
      if (clickedElement != null) {
        selectedElementList.add(clickedElement);
        selectedElementSet.add(clickedElement);
      }
      toolManager.refreshSelectionDependentToolBars();
      propertyChangeSupport.firePropertyChange(SELECTION_PROPERTY, oldSelectedElementList, selectedElementList);
    }
  }

  /** Toggle given element in selected elements list. */
  protected void updateSelectionShifted(Element clickedElement) {
    if (clickedElement == null)
      return;
    // The old list is copied because the toggle below mutates the current list in place.
    List<Element> oldSelectedElementList = new ArrayList<Element>(selectedElementList);
    if (isSelected(clickedElement)) {
      selectedElementList.remove(clickedElement);
      selectedElementSet.remove(clickedElement);
    } else {
      selectedElementList.add(clickedElement);
      selectedElementSet.add(clickedElement);
    }
    toolManager.refreshSelectionDependentToolBars();
    propertyChangeSupport.firePropertyChange(SELECTION_PROPERTY, oldSelectedElementList, selectedElementList);
  }

  /**
   * Create or re-create feedback objects visible on top and used to change shape of currently
   * selected element(s).
   */
  public void updateSelectionFeedback() {
    updateManagedFeedback(TYPE_CLICK, getSelectedElements());
  }

  /** Invalidate feedback items associated to current selection. */
  public void invalidateSelectionFeedback() {
    invalidateManagedFeedback(TYPE_CLICK);
  }

  /**
   * Manage the given step of lasso selection; at last step, select all elements within the lasso
   * (the lasso is the first {@link FeedbackRectangle} of {@link #feedbackObjects}).
   */
  public void manageLassoSelection(int step) {
    FeedbackRectangle lasso;
    if (step == 1) {
      lasso = new FeedbackRectangle();
      lasso.color = swtResources.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
      lasso.lineDash = new int[] {4, 6};
      // The lasso starts at the press point; later steps reuse the first FeedbackRectangle in the
      // feedback list.
      lasso.setPoint1(clickedPoint);
    } else {
      lasso = getFeedbackObject(FeedbackRectangle.class);
    }
    lasso.manageMoveOfPoint2(movePoint, step, this);
    if (step == -1) {
      List<Element> selectedElements = new ArrayList<Element>();
      for (Element element : diagram.getElements())
        element.hitTesting(null, lasso.getRectangle(), TYPE_CLICK, selectedElements, this);
      // With Shift, the selection is toggled against the lasso hits: elements in both are
      // deselected, and earlier selected elements outside the lasso are kept.
      if ((lastMouseDownStateMask & SWT.SHIFT) != 0) {
        for (Element selectedElement : selectedElementList) {
          if (selectedElements.contains(selectedElement)) {
            selectedElements.remove(selectedElement);
          } else {
            selectedElements.add(selectedElement);
          }
        }
      }
      setSelectedElements(selectedElements);
      updateSelectionFeedback();
      // The whole control is repainted, which erases the lasso.
      invalidate(null);
    }
  }

  //--- Managing visual feedback associated to external modification ----------------------------

  /** List of items to be placed temporarily on top of diagram. */
  protected List<Displayable> feedbackObjects = new ArrayList<Displayable>();

  /** Return current list of feedback objects. */
  public List<Displayable> getFeedbackObjects() {
    return feedbackObjects;
  }

  /**
   * Return the first feedback object of the specified class within current set of feedback objects.
   */
  @SuppressWarnings("unchecked")
  public <T> T getFeedbackObject(Class<T> feedbackObjectClass) {
    for (Displayable object : feedbackObjects) {
      if (feedbackObjectClass.isInstance(object)) {
        return (T) object;
      }
    }
    return null;
  }

  /**
   * Replace every element of current selection list not yet present in this diagram by the new
   * equivalent element found within. Useful when these elements were changed and thus replaced by
   * external events asynchronously.
   *
   * <p><b>WARNING:</b> caller is responsible for rebuilding all feedback objects.
   */
  public void verifyAndUpdateSelection() {
    List<Element> newSelectedElementList = new ArrayList<Element>();
    Element newSelectedElement;
    for (Element selectedElement : selectedElementList) {
      // Elements with no equivalent in the diagram are dropped. An event fires only when the count
      // changes, so a same-size replacement fires nothing.
      newSelectedElement = diagram.findEquivalentElement(selectedElement);
      if (newSelectedElement != null)
        newSelectedElementList.add(newSelectedElement);
    }
    List<Element> oldSelectedElementList = selectedElementList;
    selectedElementList = newSelectedElementList;
    selectedElementSet.clear();
    selectedElementSet.addAll(selectedElementList);
    if (oldSelectedElementList.size() != selectedElementList.size())
      propertyChangeSupport.firePropertyChange(SELECTION_PROPERTY, oldSelectedElementList, selectedElementList);
  }

  //--- Key arrows management of selected element -------------------------------------------------

  /** Elements currently moved using the mouse or the keyboard. */
  protected List<Element> movingElements = new ArrayList<Element>();

  /** Offsets of moving elements from the click position. */
  protected List<float[]> movingElementOffsets = new ArrayList<float[]>();

  /** Handles of elements moving instead. */
  protected List<Handle> movingElementHandles = new ArrayList<Handle>();

  /** If -1, no movement ongoing, else current step index within current movement, starting at 0. */
  protected int movingStepIndex = -1;

  /** In-between point handling moving elements. */
  protected float[] movePoint = {0, 0};

  /** Last clicked mouse point. */
  protected float[] clickedPoint = {0, 0};

  /** Response to get current moving point coordinates. */
  @Override
  public float[] getMousePoint() {
    return movePoint;
  }

  /** Response to get last clicked mouse point. */
  @Override
  public float[] getClickedMousePoint() {
    return clickedPoint;
  }

  /** Current grid spacing in diagram coordinates. */
  protected float[] grid = {20, 20};

  /** If <code>true</code>, grid is active (but maybe not visible). */
  protected boolean gridEnabled = true;

  /** If <code>true</code>, grid is visible. */
  protected boolean gridVisible = false;

  /** Return current grid spacing in diagram coordinates. */
  @Override
  public float[] getGrid() {
    return grid;
  }

  /** Return <code>true</code> if grid is activated (not necessarily visible). */
  @Override
  public boolean isGridEnabled() {
    return gridEnabled;
  }

  /** Return <code>true</code> if grid is visible. */
  @Override
  public boolean isGridVisible() {
    return gridVisible;
  }

  /** Set grid. */
  public void setGrid(float[] grid) {
    this.grid = grid;
  }

  /** Change grid activation to the given value. */
  public void setGridEnabled(boolean gridEnabled) {
    this.gridEnabled = gridEnabled;
  }

  /** Change grid visibility to the given value. */
  public void setGridVisible(boolean gridVisible) {
    this.gridVisible = gridVisible;
  }

  /** Return whether auto fit to page is on. */
  public boolean isAutoFitToPage() {
    return autoFitToPage;
  }

  /** Change whether auto fit to page is on. */
  public void setAutoFitToPage(boolean autoFitToPage) {
    this.autoFitToPage = autoFitToPage;
  }

  /** Snap to grid the given points. */
  public void applyGrid(float[] points) {
    if (gridEnabled)
      Geometry.gridPoints(points, grid[0], grid[1]);
  }

  /** Snap to half grid the given points. */
  public void applyHalfGrid(float[] points) {
    if (gridEnabled)
      Geometry.gridPoints(points, grid[0] / 2, grid[1] / 2);
  }

  /**
   * Find hovered element and corresponding feedback. When left-mouse button is pressed, do moving
   * selected elements.
   */
  protected void addMouseMoveListener() {
    control.addMouseMoveListener(new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent ev) {
        lastEventStateMask = ev.stateMask;
        // Moves with Control held are ignored so that Ctrl and wheel zooming does not trigger
        // hover or dragging.
        if ((ev.stateMask & SWT.CONTROL) != 0)
          return;  // Don't respond to scroll events

        // A null matrix means the controller is not set up for display.
        if (transformationMatrix == null)
          return;  // For internal use by the diagram for size computing, not for display

        float[] point = {ev.x, ev.y};
        Transformation.inverseTransform(transformationMatrix, point);
        // movePoint is replaced by a new array rather than updated in place, so callers holding
        // the old array from getMousePoint do not see later moves.
        movePoint = point.clone();
        // Without an active drag, hover feedback is rebuilt and invalidated before and after so
        // the old and new feedback both repaint. During a drag, the step index goes up before each
        // move, so the first drag step is 1.
        if (!mouseMove || movingStepIndex < 0) {
          // Construct feedback objects for hovered elements
          findHoveredElementsUnder(point);
          invalidateManagedFeedback(TYPE_HOVER_ENTER);
          updateManagedFeedback(TYPE_HOVER_ENTER, hoveredElements);
          invalidateManagedFeedback(TYPE_HOVER_ENTER);

          // Set cursor appropriate to the topmost feedback object
          Displayable feedbackObject = searchFeedbackObjectUnder(point);
          control.setCursor(feedbackObject != null
              ? diagram.getDisplayableCursor(feedbackObject, point, DiagramController.this) : null);
        } else {
          movingStepIndex++;
          moving();
        }
      }
    });
  }

  /** Intermediate work variable. */
  private float[] workPoint1 = new float[2];

  /** Called when element moves, after clicked point and move point have been filled. */
  private void moving() {
    // Dragging in an outline moves its window. With nothing to move, the drag is a lasso;
    // otherwise elements or handles move, and step -1 runs inside an undoable action.
    if (destinationKind == OUTLINE_VIEW) {
      moveOutlineWindow(movePoint, movingStepIndex);
    } else if (movingElements.isEmpty()) {
      manageLassoSelection(movingStepIndex);
    } else {
      movingSelectedElements(movingStepIndex == -1);
    }
  }

  /**
   * Move the selected elements; when <code>execInAction</code> is <code>true</code>, do it within
   * an {@link Action} executed by the action executer.
   */
  protected void movingSelectedElements(boolean execInAction) {
    if (!execInAction) {

      // First step is not in action and thus not permitting undo
      if (movingStepIndex == 1) {

        // Before moving so first invalidate corresponding zones
        invalidateManagedFeedback(TYPE_HOVER_ENTER);

        // Reset hovered elements to avoid problems with drawing
        hoveredElements.clear();
        updateManagedFeedback(TYPE_HOVER_ENTER, hoveredElements);

        // Reset permanent feedback to avoid problems with drawing
        invalidateManagedFeedback(TYPE_PERMANENT);
        updatePermanentFeedback(new ArrayList<Element>());
      }

      // Invalidate zones of modifiable feedback items
      invalidateSelectionFeedback();

      // Perform move of selected elements, including by the mean of handles only
      int i = 0;
      // movingElements, movingElementOffsets and movingElementHandles are parallel lists; a null
      // handle means the element itself moves.
      for (Element element : movingElements) {

        float[] offset = movingElementOffsets.get(i);
        Handle handle = movingElementHandles.get(i);
        // The target keeps each item's offset from the press point; for example a reference point
        // of (100, 50), a press at (110, 60) and a move to (130, 60) give (120, 50).
        workPoint1[0] = movePoint[0] + offset[0];
        workPoint1[1] = movePoint[1] + offset[1];
        if (handle != null)
          handle.move(workPoint1, movingStepIndex, this);
        else
          element.move(null, workPoint1, movingStepIndex, this);
        i++;
      }
      // Manage 'diagram as element'
      diagram.move(movingStepIndex, this);

      // Finally create new versions of feedback items and associated structures
      updateSelectionFeedback();
      invalidateSelectionFeedback();

    } else {
      // Construct the main action corresponding to this user move.
      getActionExecuter().executeAction(new Action.Stub("Move") {
        @Override
        public void run() {
          movingSelectedElements(false);
        }});
    }
  }

  /** Redraw area of the given displayable, or the whole control if <code>null</code>. */
  public void invalidate(Displayable damagedDisplayable) {
    if (damagedDisplayable == null) {
      // A null rectangle marks the whole control as damaged: the merged rectangle is set to the
      // largest rectangle, so later partial requests fall inside it and are skipped until the next
      // paint resets it.
      invalidateRectangle(null);
    } else {
      float[] boundingRectangle = new float[4];
      damagedDisplayable.getBounds(boundingRectangle, this);
      invalidateRectangle(boundingRectangle);
    }
  }

  /** Add missing displaced elements to initiate move. */
  protected void prepareMoveElement(Element clickedElement) {
    for (Element eachElement : selectedElementList) {
      if (eachElement == clickedElement
          || diagram.canMoveElementWith(eachElement, clickedElement,
              DiagramController.this)) {
        // Offsets are measured from the press point; every selected element that the diagram
        // allows to move with the clicked one is included.
        float[] referencePoint = eachElement.getReferencePoint();
        float[] offset = {
            referencePoint[0] - clickedPoint[0], referencePoint[1] - clickedPoint[1]
        };
        movingElements.add(eachElement);
        movingElementOffsets.add(offset);
        movingElementHandles.add(null);
      }
    }
    touchedElements.addAll(movingElements);
  }

  /** Add handles moving along with the clicked handle to initiate move. */
  protected void prepareMoveHandle(Handle clickedHandle) {
    for (Displayable eachFeedbackObject : feedbackObjects) {
      if (eachFeedbackObject instanceof Handle) {
        Handle eachHandle = (Handle) eachFeedbackObject;
        if (eachHandle == clickedHandle
            || diagram.canMoveHandleWith(eachHandle, clickedHandle,
                DiagramController.this)) {
          // Each handle moving along is stored with its owning element and its offset from the
          // press.
          float[] handlePoint = eachHandle.getPoint(this);
          float[] offset = {
              handlePoint[0] - clickedPoint[0], handlePoint[1] - clickedPoint[1]
          };
          movingElements.add(eachHandle.getElement());
          movingElementOffsets.add(offset);
          movingElementHandles.add(eachHandle);
        }
      }
    }
    touchedElements.addAll(movingElements);
  }

  /** Return dynamically modified field listing elements actually moving. */
  public List<Element> getMovingElements() {
    return movingElements;
  }

  /** Construct and return grid display action. */
  public Action getShowGridAction() {
    return new Action.Stub("Show Grid", swtResources.getImage("full/etool16/show_grid.gif"),
        Action.STYLE_BOOLEAN_STATE | Action.STYLE_BUTTON) {
      @Override
      public void run() {
        gridVisible = !gridVisible;
        invalidateRectangle(null);
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }
      @Override
      public boolean getBooleanState() {
        return gridVisible;
      }};
  }

  /** Construct and return grid snap action. */
  public Action getSnapToGridAction() {
    return new Action.Stub("Snap To Grid", swtResources.getImage("full/etool16/snap_to_grid.gif"),
        Action.STYLE_BOOLEAN_STATE | Action.STYLE_BUTTON) {
      @Override
      public void run() {
        gridEnabled = !gridEnabled;
      }
      @Override
      public int getExecutionModel() {
        return Action.EXEC_RAW;
      }
      @Override
      public boolean getBooleanState() {
        return gridEnabled;
      }};
  }

  /** Used to restore state of key listener. */
  protected KeyAdapter arrowKeysListener;

  /**
   * When set to <code>true</code> to enable moving elements with keyboard instead of the mouse.
   */
  public void setKeyboardMoving(boolean keyboardMoving) {
    // A repeated call with the current state does nothing; otherwise the listener is added or
    // removed.
    boolean isActivated = arrowKeysListener != null;
    if (isActivated == keyboardMoving)
      return;

    if (arrowKeysListener == null) {
      arrowKeysListener = new KeyAdapter() {

        /** If non-negative, currently active direction. */
        private int direction;

        @Override
        public void keyPressed(KeyEvent e) {
          // Keys are ignored while a mouse button is held, so a keyboard move never mixes with a
          // mouse drag.
          if (mouseMove)
            return;

          // Manage non-arrow keys
          if (e.keyCode == SWT.CR) {
            toolManager.executeDefaultAction();
            return;
          }
          direction = directionOfKeyCode(e.keyCode);
          if (direction == -1)
            return;

          if (selectedElementList.isEmpty())
            return;
          // Keyboard moves start from the first selected element, not the primary one, which is
          // the last.
          Element primarySelectedElement = selectedElementList.get(0);

          // Manage beginning of move
          if (movingStepIndex == -1) {
            // A keyboard move fakes a press at the element's reference point and starts at step 1,
            // like the first mouse drag step.
            Geometry.copyPoints(primarySelectedElement.getReferencePoint(), clickedPoint);
            Geometry.copyPoints(clickedPoint, movePoint);
            movingElements.clear();
            movingElementOffsets.clear();
            movingElementHandles.clear();
            movingStepIndex = 0;
            touchedElements.clear();
            prepareMoveElement(primarySelectedElement);
            movingStepIndex++;
          } else {
            movingStepIndex++;
          }

          // Initiate or continue move
          movePoint[0] += Geometry.xDelta(direction) * grid[0];
          movePoint[1] += Geometry.yDelta(direction) * grid[1];
          movingSelectedElements(false);
        }

        @Override
        public void keyReleased(KeyEvent e) {
          if (mouseMove)
            return;

          // Manage non-arrow keys
          if (e.keyCode == SWT.CR)
            return;
          if (directionOfKeyCode(e.keyCode) == -1)
            return;
          if (direction == -1)
            return;

          // Manage end of move
          if (selectedElementList.isEmpty())
            return;
          // Release ends a keyboard move with step -1, run inside an undoable action.
          if (movingStepIndex > 0) {
            movingStepIndex = -1;
            movingSelectedElements(true);
          }
        }
      };
      control.addKeyListener(arrowKeysListener);
    } else {
      control.removeKeyListener(arrowKeysListener);
      arrowKeysListener = null;
    }
  }

  /** Return direction corresponding to current key code. */
  public static int directionOfKeyCode(int keyCode) {
    switch (keyCode) {
      // Direction codes are 0 right, 2 down, 4 left and 6 up, and -1 for any other key.
      case SWT.ARROW_UP:
        return 6;
      case SWT.ARROW_LEFT:
        return 4;
      case SWT.ARROW_RIGHT:
        return 0;
      case SWT.ARROW_DOWN:
        return 2;
      default:
        return -1;
    }
  }

  //--- Balloons ---------------------------------------------------------------------------------

  /** Helper handling balloon. */
  protected ToolTipHandler toolTipHandler = new ToolTipHandler() {
    @Override
    public boolean toolTipRequest(Control control, int x, int y) {
      float[] detectionPoint = {x, y};
      Transformation.inverseTransform(transformationMatrix, detectionPoint);
      float[] detectionRectangle = detectionRectangle(detectionPoint);

      // First try handles under the point
      float[] handleBounds = new float[4];
      // Handles are tried first, a handle only when the point is inside its bounds.
      for (Displayable feedbackObject : feedbackObjects) {
        if (feedbackObject instanceof Handle) {
          Handle handle = (Handle) feedbackObject;
          handle.getBounds(handleBounds, DiagramController.this);
          if (Geometry.rectangleContainsPoint(handleBounds, detectionPoint[0], detectionPoint[1])
              && handle.toolTipRequest(detectionPoint, DiagramController.this))
            return true;
        }
      }

      // Second try elements under the point
      for (int i = diagram.getElements().size() - 1; i >= 0; i--) {
        Element element = diagram.getElements().get(i);
        workElementList.clear();
        element.hitTesting(detectionPoint, detectionRectangle, TYPE_CLICK, workElementList, DiagramController.this);
        if (!workElementList.isEmpty()) {
          for (Element each : workElementList)
            if (each.toolTipRequest(detectionPoint, DiagramController.this))
              return true;
          // Only the topmost hit element may answer; if none of its hits gives a tooltip, lower
          // elements are not tried.
          break; // Only the topmost hit element is considered
        }
      }
      return false; // Nothing found
    }
  };

  /** Support for constructing balloons. */
  protected void addToolTipListeners() {
    control.setToolTipText(null);
    toolTipHandler.listenControl(control);
  }

  /** Show the given balloon text. */
  public void showBalloon(String text) {
    toolTipHandler.showBalloon(text);
  }

  /** Show a balloon at the given point, expressed in diagram coordinates. */
  public void showBalloon(Image image, String text,
                          Color foregroundColor, Color backgroundColor, float[] point) {
    // Diagram coordinates are converted to control pixels for the balloon position.
    toolTipHandler.showBalloon(image, text, foregroundColor, backgroundColor,
        Math.round(Transformation.transformX(transformationMatrix, point[0], point[1])),
        Math.round(Transformation.transformY(transformationMatrix, point[0], point[1])));
  }

  @Override
  public int getLastMouseDownStateMask() {
    return lastMouseDownStateMask;
  }

  @Override
  public int getLastMouseDownButton() {
    return lastMouseDownButton;
  }

  @Override
  public Set<Element> getTouchedElements() {
    return touchedElements;
  }

  protected void addMiscListeners() {
    control.addControlListener(new ControlListener() {

      @Override
      public void controlMoved(ControlEvent ev) {
        updateZoomScrollIndicators();
      }

      @Override
      public void controlResized(ControlEvent ev) {
        // Auto fit refits the zoom on every resize.
        if (autoFitToPage) {
          setFitToPageZoom();
          zoomOrScrollChanged();
        }
        updateZoomScrollIndicators();
      }
    });

    control.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent ev) {
        dispose();
      }
    });
  }

  //--- Disposal ---------------------------------------------------------------------------------

  /** Release all resources held by this controller. */
  public void dispose() {
    // The shared resources are released once per dispose; a second dispose would release them
    // again.
    SwtResources.releaseSharedInstance(diagram.getSwtResourcesClass());
    if (serviceGc != null) {
      serviceGc.dispose();
      serviceGc = null;
    }
  }

  //--------------------------------------------------------------------------------------------

  /** Executer of editing actions associated to this diagram. */
  private ActionExecuter actionExecuter;

  public ActionExecuter getActionExecuter() {
    return actionExecuter;
  }

  public void setActionExecuter(ActionExecuter actionExecuter) {
    this.actionExecuter = actionExecuter;
  }

  //--------------------------------------------------------------------------------------------

  /** Additional practical data attached to the controller. */
  protected Map<Class<?>, Object> dataMap = new HashMap<Class<?>, Object>(3);

  /** Return data of the specified class associated to this diagram, eventually <code>null</code>. */
  public <T> T getData(Class<T> key) {
    // The cast checks that the stored value matches the key class; a missing key gives null.
    return key.cast(dataMap.get(key));
  }

  /** Associate the given data to the specified class. */
  public <T> void setData(Class<T> key, T value) {
    dataMap.put(key, value);
  }

  //--------------------------------------------------------------------------------------------

  /** Object using this controller as embedding editor. */
  private Object embeddingEditor;

  /** Return editor in which this controller is embedded. */
  public Object getEmbeddingEditor() {
    return embeddingEditor;
  }

  public void setEmbeddingEditor(Object embeddingEditor) {
    this.embeddingEditor = embeddingEditor;
  }

  //--------------------------------------------------------------------------------------------

  @Deprecated
  public void updateHandles() {
    updateSelectionFeedback();
  }

  @Deprecated
  public void invalidateHandles() {
    invalidateSelectionFeedback();
  }

}
