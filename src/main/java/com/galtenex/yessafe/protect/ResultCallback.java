/*
 * Receives scan progress as a step out of a total, then the final result.
 */
package com.galtenex.yessafe.protect;

import com.galtenex.yessafe.protect.model.ScanResult;

public interface ResultCallback {
    void onStatus(int step, int total);
    void onResult(ScanResult result);
}
