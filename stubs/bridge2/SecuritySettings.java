/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (SECURITY).
 */
package bridge2;

import app.bridge2.ParamBag;

public class SecuritySettings extends ParamBag {
    public SecuritySettings(boolean enabled) {
        super(Type.SECURITY, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
