// Stand-in for the live-chat SDK's ChatWindowActivity (not served here): the chat service is not
// rebuilt; the screen shows who would be connected to which licence and group.
package com.livechatinc.inappchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        TextView view = new TextView(this);
        if (extras != null) {
            view.setText("Chat " + extras.getString(ChatWindowConfiguration.KEY_LICENCE_NUMBER) + "/"
                    + extras.getString(ChatWindowConfiguration.KEY_GROUP_ID) + ": "
                    + extras.getString(ChatWindowConfiguration.KEY_VISITOR_NAME) + " <"
                    + extras.getString(ChatWindowConfiguration.KEY_VISITOR_EMAIL) + ">");
        }
        setContentView(view);
    }
}
