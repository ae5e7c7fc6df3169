/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (FULLSCREEN).
 */
package app.bridge2;

public class FullscreenSettings extends ParamBag {
    public FullscreenSettings(boolean enabled) {
        super(Type.FULLSCREEN, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
