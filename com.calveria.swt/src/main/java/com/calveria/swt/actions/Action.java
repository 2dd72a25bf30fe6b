package com.calveria.swt.actions;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A command shown as menu items, toolbar items or buttons according to its style bits.
 */
public interface Action extends Runnable {

  static final int STYLE_MENU_POPUP = 1;
  static final int STYLE_MENU_BAR = 1 << 1;
  static final int STYLE_BUTTON = 1 << 2;
  static final int STYLE_DOUBLE_CLICK = 1 << 3;

  // Extends to all remaining selected images in case multi-selection is active
  static final int STYLE_EXTENDS_TO_SECONDARY_SELECTIONS = 1 << 4;

  /** toggle button */
  static final int STYLE_BOOLEAN_STATE = 1 << 5;
  
  /** sub menu with the actions given by getActions() */
  static final int STYLE_HIERARCHICAL  = 1 << 6;
  static final int STYLE_SEPARATOR     = 1 << 7;
  
  /**
   * Both menu kinds combined; hasStyle matches when any bit is set.
   */
  static final int STYLE_MENU = STYLE_MENU_POPUP | STYLE_MENU_BAR;
  static final int STYLE_DEFAULT = STYLE_MENU | STYLE_BUTTON;
  static final int STYLE_NONE = 0;
  
  /**
   * Used as menu and button text, and as the tooltip in Stub.
   */
  public String getLabel();
  
  /** returns styles OR'ed.  */
  public int getStyle();
  
  /** true if this action exhibit the given style */
  public boolean hasStyle(int style);

  /** returns null if none exists */
  public Image getImage();

  public String getToolTip();

  //------------------------------------------------------------------------------

  public void run();

  public int getVisibility();

  /** execution model: EXEC_RAW or EXEC_TRANSACTION */
  public int getExecutionModel();

  /** returns the boolean state if in STYLE_BOOLEAN_STATE execution mode */
  boolean getBooleanState();

  /** returns sub actions (if any) from this actions
   * Only for STYLE_HIERARCHICAL
   */
  public List<Action> getActions();
  
  //------------------------------------------------------------------------------

  static final int VISIBILITY_ACTIVE = 1;
  /**
   * Any value other than VISIBILITY_ACTIVE disables the widget; HIDDEN also stops it being
   * created.
   */
  static final int VISIBILITY_GRAYED = 3;
  static final int VISIBILITY_HIDDEN = 4;

  //------------------------------------------------------------------------------

  /** A raw transaction, which may lead to atomic or non atomic transactions */
  static final int EXEC_RAW = 0;
  /** An atomic independent transaction */
  static final int EXEC_TRANSACTION = 1;
  
  //------------------------------------------------------------------------------

  public static class Stub implements Action {

    protected String label;
    protected Image image;
    protected int style;

    /**
     * Defaults: empty label, no image, shown in menus and as a button.
     */
    public Stub() {
      this("", null, STYLE_DEFAULT);
    }

    public Stub(int style) {
      this("", null, style);
    }

    public Stub(String label) {
      this(label, null, STYLE_DEFAULT);
    }

    public Stub(String label, Image image) {
      this(label, image, STYLE_DEFAULT);
    }

    public Stub(String label, Image image, int style) {
      this.label = label;
      this.image = image;
      this.style = style;
    }

    public String getLabel() {
      return label;
    }
    public void setLabel(String label) {
      this.label = label;
    }

    public Image getImage() {
      return image;
    }
    public void setImage(Image image) {
      this.image = image;
    }

    public int getStyle() {
      return style;
    }
    public void setStyle(int style) {
      this.style = style;
    }
    
    public final boolean hasStyle(int style) {
      // True if any of the given bits is set, not all, so a combined mask such as STYLE_MENU
      // matches either menu kind.
      return (getStyle() & style) == 0 ? false : true;
    }
    
    @Override
    public String getToolTip() {
      return label;
    }
    
    @Override
    public void run() {
    }

    @Override
    public int getVisibility() {
      return VISIBILITY_ACTIVE;
    }

    @Override
    public int getExecutionModel() {
      // Stub defaults: always active, a transaction, not toggled, no sub actions.
      return EXEC_TRANSACTION;
    }

    @Override
    public boolean getBooleanState() {
      return false;
    }

    @Override
    public List<Action> getActions() {
      return Collections.emptyList();
    }
  }

}
