// Stand-in for the android.support v7 Toolbar (support library, not served here): the framework
// Toolbar under the support name, so layouts and casts keep it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
