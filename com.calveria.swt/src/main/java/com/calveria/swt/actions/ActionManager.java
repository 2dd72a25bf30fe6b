/*
 * Builds SWT menus, tool items and buttons from the action list a subclass supplies, storing each
 * Action as the widget's data. Selecting a widget sends its action through the subclass's
 * ActionExecuter, then copies the toggle state back to the widget. refreshWidget and the refresh
 * methods later sync enabled and selection state from the actions. Menus are rebuilt from scratch
 * every time they are shown, so hidden, grayed and toggle states are current when opened, and
 * style filters match an action when any requested bit is set.
 */
package com.calveria.swt.actions;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/** Helpers to factor SWT actions into widgets and menus */
public abstract class ActionManager {

  public abstract List<Action> getActions();
  /**
   * Consulted on every selection, default action and sub-menu, so it must return a usable
   * executer.
   */
  public abstract ActionExecuter getActionExecuter();
  
  //---------------------------------------------------------------------------------------
  // general refresh entry point
  //---------------------------------------------------------------------------------------

  /** refresh all widgets in a composite (dragging in all subs composites and toolbars) */
  public static void refreshComposite(Composite composite) {
    // The composite itself may carry an action, so it is refreshed before its children.
    refreshWidget(composite);
    if (composite instanceof ToolBar) {
      // ToolItems are not Controls and never appear in getChildren, so a ToolBar's items need
      // their own pass.
      for (ToolItem item : ((ToolBar)composite).getItems()) {
        refreshWidget(item);
      }
    }
    for (Control control : composite.getChildren()) {
      if (control instanceof Composite) {
        refreshComposite((Composite)control);
      } else {
        refreshWidget(control);
      }
    }
  }

  /** refresh an action in a widget */
  public static void refreshWidget(Widget widget) {
    Object data = widget.getData();
    // Widgets without an action, such as layout composites or the "(Empty)" placeholder, are
    // skipped.
    if (!(data instanceof Action)) {
      return;
    }
    
    Action action = (Action)data;
    
    if (action.hasStyle(Action.STYLE_SEPARATOR)) {
      return;
    }
    // Grayed and hidden both disable the widget; only active enables it.
    boolean enabled = (action.getVisibility() == Action.VISIBILITY_ACTIVE);

    if (widget instanceof ToolItem) {
      // Setting only on change avoids needless native updates during repeated refreshes.
      if (((ToolItem)widget).isEnabled() != enabled) {
        ((ToolItem)widget).setEnabled(enabled);
      }
      if (action.hasStyle(Action.STYLE_BOOLEAN_STATE)) {
        ((ToolItem)widget).setSelection(action.getBooleanState());
      }
    }
    
    if (widget instanceof Button) {
      if (((Button)widget).isEnabled() != enabled) {
        ((Button)widget).setEnabled(enabled);
      }
      if (action.hasStyle(Action.STYLE_BOOLEAN_STATE)) {
        ((Button)widget).setSelection(action.getBooleanState());
      }
    }

    if (widget instanceof MenuItem) {
      if (((MenuItem)widget).isEnabled() != enabled) {
        ((MenuItem)widget).setEnabled(enabled);
      }
      if (action.hasStyle(Action.STYLE_BOOLEAN_STATE)) {
        ((MenuItem)widget).setSelection(action.getBooleanState());
      }
    }
  }
  
  //---------------------------------------------------------------------------------------

  protected SelectionListener actionSelectionListener = new SelectionAdapter() {
    @Override
    public void widgetSelected(SelectionEvent e) {
      if (!(e.widget.getData() instanceof Action)) {
        return;
      }
      Action action = (Action)e.widget.getData();
      // The executer decides whether the action really runs; RawActionExecuter, for one, skips
      // inactive actions. The toggle state is read afterwards so the widget shows the result.
      getActionExecuter().executeAction(action);
      if (action.hasStyle(Action.STYLE_BOOLEAN_STATE)) {
        // only if we have a real boolean state
        boolean state = action.getBooleanState();
        // refresh toggle boolean state of the widget directly
        if (e.widget.isDisposed()) return;
        if (e.widget instanceof ToolItem) {
          ((ToolItem)e.widget).setSelection(state);
        }
        if (e.widget instanceof Button) {
          ((Button)e.widget).setSelection(state);
        }
        if (e.widget instanceof MenuItem) {
          ((MenuItem)e.widget).setSelection(state);
        }
      }
    }
  };
  
  //---------------------------------------------------------------------------------------
  // PopupMenu creation
  //---------------------------------------------------------------------------------------

  public boolean executeDefaultAction() {
    // The first match in list order wins: an action needs both STYLE_DOUBLE_CLICK and active
    // visibility. Returns false and runs nothing when no action qualifies.
    for (final Action action : getActions()) {
      if (!action.hasStyle(Action.STYLE_DOUBLE_CLICK)) {
        continue;
      }
      if (action.getVisibility() != Action.VISIBILITY_ACTIVE) {
        continue;
      }
      getActionExecuter().executeAction(action);
      return true;
    }
    return false;
  }

  /** create a standard menu */
  public Menu createMenuInBar(Shell shell, Menu bar, String text) {
    // The drop-down stays empty until shown; the listener then fills it with STYLE_MENU_BAR
    // actions and tidies it, each time it opens.
    MenuItem menuItem = new MenuItem(bar, SWT.CASCADE);
    menuItem.setText(text);
    Menu menu = new Menu(
        shell,
        SWT.DROP_DOWN
        );
    menuItem.setMenu(menu);
    addMenuListener(menu, Action.STYLE_MENU_BAR);
    return menu;
  }

  /**
   * Adapts a single action: its sub-actions become this manager's list and its label names the
   * menu.
   */
  public static class RootAction extends ActionManager {
    private final Action rootAction;
    private final ActionExecuter executer;
    
    public RootAction(Action rootAction, ActionExecuter executer) {
      this.rootAction = rootAction;
      this.executer = executer;
    }
    @Override
    public List<Action> getActions() {
      return rootAction.getActions();
    }
    @Override
    public ActionExecuter getActionExecuter() {
      return executer;
    }
    public Menu createMenuInBar(Shell shell, Menu bar) {
      return super.createMenuInBar(shell, bar, rootAction.getLabel());
    }
  }

  //---------------------------------------------------------------------------------------
  protected MenuItem createMenuItem(final Action action, Menu menu) {
    // Returns null for hidden actions, so callers must allow for no item.
    int visibility = action.getVisibility();
    if (visibility == Action.VISIBILITY_HIDDEN) {
      return null;
    }

    if (action.hasStyle(Action.STYLE_SEPARATOR)) {
      return new MenuItem(menu, SWT.SEPARATOR);
    }
    if (action.hasStyle(Action.STYLE_HIERARCHICAL)) {
      // A hierarchical action becomes a cascade with no selection listener; choosing it only opens
      // the sub-menu.
      MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
      // create an action manager for the sub-menu
      ActionManager subActionManager = new ActionManager() {
        @Override
        public List<Action> getActions() {
          return action.getActions();
        }

        @Override
        public ActionExecuter getActionExecuter() {
          return ActionManager.this.getActionExecuter();
        }
      };
      Menu subMenu = new Menu(menu);
      // STYLE_MENU includes the menu-bar bit, so sub-menus are also prettified when shown.
      subActionManager.addMenuListener(subMenu, Action.STYLE_MENU);
      
      menuItem.setData(action);
      menuItem.setMenu(subMenu);
      menuItem.setText(action.getLabel());
      menuItem.setImage(action.getImage());

      refreshWidget(menuItem);
      return menuItem;
    }
    
    boolean hasBooleanState = action.hasStyle(Action.STYLE_BOOLEAN_STATE);
    // Toggle actions get a CHECK item so refreshWidget and the selection listener can show their
    // state.
    MenuItem menuItem = new MenuItem(menu, hasBooleanState ? SWT.CHECK : SWT.PUSH);
    menuItem.setData(action);
    menuItem.addSelectionListener(actionSelectionListener);
    menuItem.setText(action.getLabel());
    menuItem.setImage(action.getImage());

    refreshWidget(menuItem);
    return menuItem;
  }

  //---------------------------------------------------------------------------------------

  /** adds a automatic menu populater listener */
  public void addMenuListener(final Menu menu, final int styleMask) {
    menu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        // Old items are disposed first, so showing the menu again never piles up duplicates and
        // every item reflects current visibility.
        depopulateMenu(menu);
        populateMenu(menu, styleMask);
        if ((styleMask & Action.STYLE_MENU_BAR) != 0) {
          prettifyMenu(menu);
        }
      }
    });
  }

  protected void depopulateMenu(Menu menu) {
    MenuItem[] items = menu.getItems();
    for (int i = 0; i < items.length; i++)
    {
      items[i].dispose();
    }
  }

  /** add actions into a menu (a Widget in fact!) */
  protected void populateMenu(Menu menu, int styleMask) {
    for (final Action action: getActions()) {
      // hasStyle tests for any shared bit, so under STYLE_MENU an action styled only for popup or
      // only for the bar qualifies.
      if (action.hasStyle(styleMask)) {
        createMenuItem(action, menu);
      }
    }
  }

  // removes a leading separator and marks an empty menu
  // TODO: consider suppressing unnecessary separators
  public void prettifyMenu(Menu menu) {
    // Example: items [separator, Copy] lose the separator, n becomes 1 and no placeholder is
    // added; a lone separator leaves n at 0 and the placeholder appears.
    int n = menu.getItemCount();
    if (n>0) {
      if ((menu.getItem(0).getStyle() & SWT.SEPARATOR)!=0) {
        menu.getItem(0).dispose();
        n--;
      }
    }
    // show a disabled placeholder in an empty menu
    if (n==0) {
      // Disabled and carrying no action, so refreshWidget and selection handling ignore it.
      MenuItem menuItem = new MenuItem(menu, SWT.CASCADE);
      menuItem.setEnabled(false);
      menuItem.setText("(Empty)");
    }
  }

  //---------------------------------------------------------------------------------------
  // Button and ToolBar creation
  //---------------------------------------------------------------------------------------

  public ToolItem createToolItem(final Action action, ToolBar toolBar) {
    int visibility = action.getVisibility();
    if (visibility == Action.VISIBILITY_HIDDEN) {
      return null;
    }
    if (action.hasStyle(Action.STYLE_SEPARATOR)) {
      return new ToolItem(toolBar, SWT.SEPARATOR);
    }
    // Hierarchical actions produce no tool item and return null, like hidden ones.
    if (action.hasStyle(Action.STYLE_HIERARCHICAL)) {
      //TODO: ignore sub menus by now
      return null;
    }
    
    boolean hasBooleanState = action.hasStyle(Action.STYLE_BOOLEAN_STATE);
    ToolItem toolItem = new ToolItem(toolBar, hasBooleanState ? SWT.CHECK : SWT.PUSH);
    toolItem.setData(action);
    toolItem.addSelectionListener(actionSelectionListener);

    // An image takes precedence and the label is shown only without one; the tooltip still carries
    // the text.
    Image image = action.getImage();
    if (image != null) {
      toolItem.setImage(image);
    } else {
      toolItem.setText(action.getLabel());
    }

    toolItem.setToolTipText(action.getToolTip());

    refreshWidget(toolItem);
    return toolItem;
  }
  
  protected Control createButton(final Action action, Composite comp) {
    int visibility = action.getVisibility();
    if (visibility == Action.VISIBILITY_HIDDEN) {
      return null;
    }
    // Fills its cell and grows horizontally, so buttons in the single-column toolbar share one
    // width.
    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    if (action.hasStyle(Action.STYLE_SEPARATOR)) {
      Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
      // A horizontal label with a 5-pixel height hint draws the separator line between buttons.
      gridData.heightHint = 5;
      separator.setLayoutData(gridData);
      return separator;
    }
    boolean hasBooleanState = action.hasStyle(Action.STYLE_BOOLEAN_STATE);
    Button button = new Button(comp, hasBooleanState ? SWT.CHECK : SWT.PUSH);
    button.setData(action);
    button.addSelectionListener(actionSelectionListener);

    Image image = action.getImage();
    if (image != null) {
      button.setImage(image);
    } else {
      button.setText(action.getLabel());
    }

    button.setToolTipText(action.getToolTip());

    refreshWidget(button);
    button.setLayoutData(gridData);

    return button;
  }

  /** create a toolbar composite, with a button for each STYLE_BUTTON action */
  public Composite createToolBar(Composite parent) {
    // Stacks buttons in one column of equal widths with no outer margins except 5 pixels on the
    // left and no vertical spacing.
    Composite toolbar = new Composite(parent, SWT.NONE);
    toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
    GridLayout toolbarLayout = new GridLayout(1, true);
    toolbarLayout.marginWidth = 0;
    toolbarLayout.marginHeight = 0;
    toolbarLayout.marginLeft = 5;
    toolbarLayout.verticalSpacing = 0;
    toolbar.setLayout(toolbarLayout);
    
    for (final Action action : getActions()) {
      // Only STYLE_BUTTON actions are used; createButton returns null for hidden ones, so they
      // leave no gap.
      if (action.hasStyle(Action.STYLE_BUTTON)) {
        createButton(action, toolbar);
      }
    }
    
    return toolbar;
  }

  // Refresh the toolbar (enable/disable, etc)
  public void refreshToolBar(Composite toolbar) {
    // Null is accepted, so callers can refresh before a toolbar exists.
    if (toolbar == null) {
      return;
    }
    if (toolbar instanceof ToolBar) {
      for (ToolItem item : ((ToolBar)toolbar).getItems()) {
        refreshWidget(item);
      }
    }
    Control[] children = toolbar.getChildren();
    for (int i=0;i<children.length;i++) {
      // Nested composites are both searched recursively and refreshed themselves, as are leaf
      // controls.
      if (children[i] instanceof Composite) {
        refreshToolBar((Composite)children[i]);
      }
      refreshWidget(children[i]);
    }
  }

  //---------------------------------------------------------------------------------------
  // API support for menus and popMenus
  //---------------------------------------------------------------------------------------

  /** true if this action exhibit the given style */
  public boolean containsActionStyled(int styleMask) {
    // True when any action shares at least one bit with styleMask; false for an empty list or a
    // zero mask.
    for (Action a : getActions()) {
      if (a.hasStyle(styleMask))
        return true;
    }
    return false;
  }

  //--------------------------------------------------------------------------------
}
