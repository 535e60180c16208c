// Stand-in for Intel Media for Mobile's MediaFileInfo: reads no media, so it knows no formats and no rotation.
package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;

public class MediaFileInfo {
    public MediaFileInfo(AndroidMediaObjectFactory factory) {
    }

    public void setUri(Uri uri) {
    }

    public AudioFormat getAudioFormat() {
        return null;
    }

    public VideoFormat getVideoFormat() {
        return null;
    }

    public int getRotation() {
        return 0;
    }
}
