/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (MODE).
 */
package app.bridge2;

public class ModeSettings extends ParamBag {
    public ModeSettings(boolean enabled) {
        super(Type.MODE, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
