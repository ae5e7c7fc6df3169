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
                result.setCode(0);
                callback.onResult(result);
            }
            return;
        }

        // check scan state
        ScanState giantState;
        synchronized (ScanState.class) {
            if (ScanState.instance == null) {
                ScanState.instance = new ScanState();
            }
            giantState = ScanState.instance;
        }
        boolean isRunning;
        synchronized (giantState) {
            isRunning = giantState.running;
        }
        if (isRunning) {
            if (callback != null) {
                ScanResult result1 = new ScanResult();
                result1.setItems(null);
                result1.setCode(10000);
                callback.onResult((ScanResult)result1);
            }
            return;
        }

        String hashType = NativeBridge.decode(4770);
        if (hashList.get(0).getHash().length() == 40)
            hashType = NativeBridge.decode(4771);
        else if (hashList.get(0).getHash().length() == 64)
            hashType = NativeBridge.decode(4772);

        // run scan
        synchronized (ScanState.class) {
            if (ScanState.instance == null) {
                ScanState.instance = new ScanState();
            }
            giantState = ScanState.instance;
        }
        synchronized (giantState) {
            giantState.running = true;
        }
        Thread th;
        if (type == 0)
            th = new SignatureScanThread(context, giantState, hashType, hashList, callback);
        else if (type == 1)
            th = new AppNameScanThread(context, giantState, hashType, hashList, callback);
        else {
            synchronized (giantState) {
                giantState.running = false;
            }
            return;
        }
        th.start();
    }
}
