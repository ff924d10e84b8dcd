// Stand-in for the android.support v7 ActionBar (support library, not served here): wraps the
// framework ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    private ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    static ActionBar wrap(android.app.ActionBar actionBar) {
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
