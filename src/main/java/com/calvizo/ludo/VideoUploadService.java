package com.calvizo.ludo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Uploads a short video in the foreground, started by the upload screen with the video and its metadata as extras. */
public class VideoUploadService extends Service {

    /** Pauses the running upload, or resumes it when paused. */
    public static void togglePause(Context context) {
    }

    /** Cancels the running upload. */
    public static void cancel(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
