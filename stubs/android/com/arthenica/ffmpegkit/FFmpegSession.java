// Stand-in for FFmpegKit's FFmpegSession: a finished run of ffmpeg.
package com.arthenica.ffmpegkit;

public class FFmpegSession {
    private final ReturnCode returnCode;

    FFmpegSession(ReturnCode returnCode) {
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
