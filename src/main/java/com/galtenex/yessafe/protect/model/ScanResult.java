/*
 * Result delivered to ResultCallback, with a status code, an optional message and the matched
 * HashInfo entries; Verifier sends 0 for empty input and 10000 when busy.
 */
package com.galtenex.yessafe.protect.model;

import java.util.List;

public class ScanResult {

    private int code;
    private String message;
    private List<HashInfo> items;

    public ScanResult() {
    }

    public int getCode() {
        return code;
    }

    public List<HashInfo> getItems() {
        return items;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setItems(List<HashInfo> items) {
        this.items = items;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
