// Stand-in for Intel Media for Mobile's VideoFormat: a plain holder of the frame size.
package org.m4m;

import org.m4m.domain.Resolution;

public class VideoFormat {
    private final Resolution frameSize;

    public VideoFormat(int width, int height) {
        this.frameSize = new Resolution(width, height);
    }

    public Resolution getVideoFrameSize() {
        return frameSize;
    }
}
