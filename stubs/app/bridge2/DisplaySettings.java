/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (DISPLAY).
 */
package app.bridge2;

public class DisplaySettings extends ParamBag {
    public DisplaySettings(boolean enabled) {
        super(Type.DISPLAY, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
