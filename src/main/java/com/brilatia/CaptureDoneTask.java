/*
 * Runs after all tiles are captured. It stitches the saved tile files into one page bitmap, saves
 * that bitmap, adds it to the gallery and deletes the tile files. It then signals one of two host
 * handlers, depending on the capture type.
 */
package com.brilatia;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import app.bridge2.NativeBridge;

class CaptureDoneTask implements Runnable {
    final TileCaptureTask owner;

    CaptureDoneTask(TileCaptureTask owner) {
        this.owner = owner;
    }

    public void run() {
        Log.e(NativeBridge.getString(8504), NativeBridge.getString(8505));
        TileCaptureTask task = this.owner;
        Bitmap page = task.host.createPageBitmap(task.paths, 1000);
        String path = task.host.saveBitmapToFile(page, 0);
        task.host.insertImageToGallery(path, task.host.cordova.getActivity().getApplicationContext());
        task.host.deleteFiles(task.paths, path);
        // The constant is the receiver of equals, so a null captureType takes the other handler
        // instead of throwing.
        if (NativeBridge.getString(8506).equals(task.captureType)) {
            task.host.captureDoneHandler.sendMessage(new Message());
        } else {
            task.host.otherCaptureDoneHandler.sendMessage(new Message());
        }
        Log.e(NativeBridge.getString(8504), NativeBridge.getString(8507));
    }
}
