/*
 * Validates a scan request and answers at once through the callback when the hash list is empty or
 * a scan is already running. Otherwise it marks the shared ScanState as running and starts a scan
 * thread chosen by type. The hash algorithm name passed to that thread is picked from the length
 * of the first hash. The callback is handed to the thread rather than a result being returned.
 */
package com.galtenex.yessafe.protect;

import android.content.Context;

import com.galtenex.yessafe.protect.model.HashItem;
import com.galtenex.yessafe.protect.model.ScanResult;

import app.scan.AppNameScanThread;
import app.scan.ScanState;
import app.scan.SignatureScanThread;

import java.util.ArrayList;
import java.util.List;

import app.bridge2.NativeBridge;

public final class Verifier {
    /**
     * The method is static synchronized, so two callers cannot both pass the running check before
     * either sets the flag. A null callback only suppresses the immediate answers.
     */
    public static synchronized void verify(Context context, int type, List<HashItem> hashList, ResultCallback callback) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException(NativeBridge.decode(4774));
        } else if (hashList == null) {
            throw new IllegalArgumentException(NativeBridge.decode(4773));
        } else if (type != 0 && type != 1) {
            throw new IllegalArgumentException(NativeBridge.decode(4769));
        }

        // quick exit
        if (hashList.isEmpty()) {
            if (callback != null) {
                ScanResult result = new ScanResult();
                result.setItems(new ArrayList<>());
                // Empty input reports code 0 with an empty list and starts no thread.
                result.setCode(0);
                callback.onResult(result);
            }
            return;
        }

        // check scan state
        ScanState scanState;
        synchronized (ScanState.class) {
            if (ScanState.instance == null) {
                ScanState.instance = new ScanState();
            }
            scanState = ScanState.instance;
        }
        boolean isRunning;
        synchronized (scanState) {
            isRunning = scanState.running;
        }
        if (isRunning) {
            if (callback != null) {
                ScanResult result = new ScanResult();
                result.setItems(null);
                // Code 10000 with null items signals that a scan is already in progress.
                result.setCode(10000);
                callback.onResult(result);
            }
            return;
        }

        String hashType = NativeBridge.decode(4770);
        // Only the first item decides: a 40-character hash selects one name, 64 characters
        // another, and any other length keeps the default.
        if (hashList.get(0).getHash().length() == 40)
            hashType = NativeBridge.decode(4771);
        else if (hashList.get(0).getHash().length() == 64)
            hashType = NativeBridge.decode(4772);

        // run scan
        synchronized (ScanState.class) {
            if (ScanState.instance == null) {
                ScanState.instance = new ScanState();
            }
            scanState = ScanState.instance;
        }
        synchronized (scanState) {
            scanState.running = true;
        }
        Thread scanThread;
        if (type == 0)
            scanThread = new SignatureScanThread(context, scanState, hashType, hashList, callback);
        else if (type == 1)
            scanThread = new AppNameScanThread(context, scanState, hashType, hashList, callback);
        else {
            synchronized (scanState) {
                scanState.running = false;
            }
            return;
        }
        scanThread.start();
    }
}
