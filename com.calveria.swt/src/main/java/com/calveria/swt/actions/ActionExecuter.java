/*
 * Executes actions; RawActionExecuter runs an action directly only when its visibility is active,
 * ignoring grayed and hidden ones.
 */
package com.calveria.swt.actions;

public interface ActionExecuter {
  void executeAction(Action action);
  
  //--------------------------------------------------------------------------
  // Standard ActionExecuter
  //--------------------------------------------------------------------------
  
  final class RawActionExecuter implements ActionExecuter {
    
    public void executeAction(Action action) {
      if (action.getVisibility() != Action.VISIBILITY_ACTIVE) {
        return;
      }
      action.run();
    }

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final RawActionExecuter instance = new RawActionExecuter();
  }
  
}
