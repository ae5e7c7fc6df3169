/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (SCAN).
 */
package bridge2;

import app.bridge2.ParamBag;

public class ScanSettings extends ParamBag {
    public ScanSettings(boolean enabled) {
        super(Type.SCAN, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
