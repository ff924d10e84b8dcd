// Stand-in for the live-chat SDK's ChatWindowConfiguration (not served here): the licence, group
// and visitor passed to the chat screen as intent extras.
package com.livechatinc.inappchat;

import android.os.Bundle;

/**
 * The builder puts licence, group and visitor strings into one bundle under fixed keys; asBundle
 * hands out a copy of that bundle.
 */
public class ChatWindowConfiguration {
    public static final String KEY_LICENCE_NUMBER = "KEY_LICENCE_NUMBER";
    public static final String KEY_GROUP_ID = "KEY_GROUP_ID";
    public static final String KEY_VISITOR_NAME = "KEY_VISITOR_NAME";
    public static final String KEY_VISITOR_EMAIL = "KEY_VISITOR_EMAIL";

    private final Bundle bundle;

    private ChatWindowConfiguration(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle asBundle() {
        return new Bundle(bundle);
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder setLicenceNumber(String licenceNumber) {
            bundle.putString(KEY_LICENCE_NUMBER, licenceNumber);
            return this;
        }

        public Builder setGroupId(String groupId) {
            bundle.putString(KEY_GROUP_ID, groupId);
            return this;
        }

        public Builder setVisitorName(String visitorName) {
            bundle.putString(KEY_VISITOR_NAME, visitorName);
            return this;
        }

        public Builder setVisitorEmail(String visitorEmail) {
            bundle.putString(KEY_VISITOR_EMAIL, visitorEmail);
            return this;
        }

        public ChatWindowConfiguration build() {
            return new ChatWindowConfiguration(bundle);
        }
    }
}
