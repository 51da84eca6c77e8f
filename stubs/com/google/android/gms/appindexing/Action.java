// Stand-in for the Google Play services App Indexing Action: what the user views (type, title, app URI).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String title;
    private final Uri url;

    private Action(String type, String title, Uri url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public static Action newAction(String actionType, String objectName, Uri objectAppUri) {
        return new Action(actionType, objectName, objectAppUri);
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", title=" + title + ", url=" + url + "}";
    }
}
