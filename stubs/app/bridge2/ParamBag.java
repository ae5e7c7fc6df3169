/*
 * Stand-in for the runtime-protection library's callback data base type: each result that the
 * library hands to a ScanListener says its kind through getType().
 */
package app.bridge2;

public abstract class ParamBag {
    public enum Type { DISPLAY, SCAN, PROTECTION, CONNECTION, SECURITY, FULLSCREEN, MODE, TIMING, MALWARE_LIST }

    private final Type type;
    protected final boolean flag;

    protected ParamBag(Type type, boolean flag) {
        this.type = type;
        this.flag = flag;
    }

    public Type getType() {
        return type;
    }
}
