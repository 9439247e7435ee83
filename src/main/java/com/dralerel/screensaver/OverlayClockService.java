/*
 * Runs the flip clock view as a full-screen window layered above other apps for as long as this
 * unbound service lives.
 */
package com.dralerel.screensaver;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * Draws the flip clock as a FULL-SCREEN, always-on-top window over whatever app
 * is in the foreground.
 */
public class OverlayClockService extends Service {
    private WindowManager wm;
    private View view;

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        view = new FlipClockView(this);

        // TYPE_APPLICATION_OVERLAY needs overlay permission; FLAG_NOT_FOCUSABLE keeps key input
        // going to the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.OPAQUE
        );
        try {
            // If addView fails, for example when the overlay permission is missing, the service
            // stops itself.
            wm.addView(view, lp);
        } catch (Exception e) {
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        if (view != null && wm != null) {
            // The view is removed here even if addView failed, and any exception from that is
            // ignored.
            try { wm.removeView(view); } catch (Exception ignored) {}
        }
        view = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
