package com.galtenex.yessafe.protect;

public final class R {
    private R() {
    }
}
