/*
 * Captures the host's page view as horizontal slices, saving each to a file whose path goes into
 * the shared paths array at its index. It then queues CaptureDoneTask on Cordova's thread pool to
 * join them.
 */
package com.brilatia;

import android.util.Log;

import app.bridge2.NativeBridge;

class TileCaptureTask implements Runnable {
    final String captureType;
    final NativeWebview host;
    final String[] paths;
    final int stepCount;

    TileCaptureTask(NativeWebview host, int stepCount, String[] paths, String type) {
        this.host = host;
        this.stepCount = stepCount;
        this.paths = paths;
        this.captureType = type;
    }

    public void run() {
        // Capture the view in slices of at most 1000 pixels; the last slice takes the remainder.
        for (int i = 0; i < this.stepCount; i++) {
            int pageHeight;
            int viewHeight = this.host.pageView.getMeasuredHeight();
            if (viewHeight > 1000) {
                pageHeight = 1000;
            } else {
                pageHeight = this.host.pageView.getMeasuredHeight();
            }
            // Example: a 2600-pixel view with stepCount 3 gives slices at 0, 1000 and 2000 with
            // heights 1000, 1000 and 600. The last slice's height is positive only while stepCount
            // matches the view height.
            int height = i == this.stepCount - 1 ? this.host.pageView.getMeasuredHeight() - (pageHeight * i) : pageHeight;
            Log.e(NativeBridge.getString(550), NativeBridge.getString(549) + i);
            this.paths[i] = this.host.saveBitmapToFile(this.host.captureRegion(this.host.pageView, pageHeight * i, height), i);
            Log.e(NativeBridge.getString(550), NativeBridge.getString(551) + i);
        }
        this.host.cordova.getThreadPool().execute(new CaptureDoneTask(this));
    }
}
