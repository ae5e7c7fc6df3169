/*
 * Stand-in for the runtime-protection library's enabled-flag callback type (CONNECTION).
 */
package app.bridge2;

public class ConnectionSettings extends ParamBag {
    public ConnectionSettings(boolean enabled) {
        super(Type.CONNECTION, enabled);
    }

    public boolean isEnabled() {
        return flag;
    }
}
