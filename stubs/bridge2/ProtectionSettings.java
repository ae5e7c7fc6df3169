/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (PROTECTION).
 */
package bridge2;

import app.bridge2.ParamBag;

public class ProtectionSettings extends ParamBag {
    public ProtectionSettings(boolean enabled) {
        super(Type.PROTECTION, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
