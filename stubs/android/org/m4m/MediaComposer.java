// Stand-in for Intel Media for Mobile's MediaComposer: composes nothing (the app never creates one).
package org.m4m;

public class MediaComposer {
    public void addSourceFile(Uri uri) {
    }

    public void setTargetFile(String path, int orientationHint) {
    }

    public void setTargetVideoFormat(VideoFormat format) {
    }

    public void setTargetAudioFormat(AudioFormat format) {
    }
}
