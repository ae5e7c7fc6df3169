/*
 * Stand-in for the runtime-protection library's visible-flag callback type (TIMING).
 */
package app.bridge2;

public class TimingSettings extends ParamBag {
    public TimingSettings(boolean visible) {
        super(Type.TIMING, visible);
    }

    public boolean isVisible() {
        return flag;
    }
}
