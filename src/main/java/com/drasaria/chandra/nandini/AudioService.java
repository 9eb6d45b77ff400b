package com.drasaria.chandra.nandini;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Skeleton: the playback service is being written (helper svc replaces this file). */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
