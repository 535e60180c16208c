// Stand-in for FFmpegKit's ReturnCode: ffmpeg's exit code.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
