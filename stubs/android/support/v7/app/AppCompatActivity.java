// Stand-in for the android.support v7 AppCompatActivity (support library, not served here): the
// support action bar is the framework one, set from the screen's Toolbar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return ActionBar.wrap(getActionBar());
    }
}
