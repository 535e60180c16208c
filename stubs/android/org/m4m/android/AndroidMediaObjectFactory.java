// Stand-in for Intel Media for Mobile's AndroidMediaObjectFactory: holds nothing.
package org.m4m.android;

import android.content.Context;

public class AndroidMediaObjectFactory {
    public AndroidMediaObjectFactory(Context context) {
    }
}
