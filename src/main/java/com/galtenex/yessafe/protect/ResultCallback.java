package com.galtenex.yessafe.protect;

import com.galtenex.yessafe.protect.model.ScanResult;

public interface ResultCallback {
    void onStatus(int step, int percentage);
    void onResult(ScanResult result);
}
