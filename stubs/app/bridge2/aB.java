/*
 * Stand-in for the app's second string-table entry point. The real table is not in the sources;
 * this stand-in returns the same opaque token as NativeBridge, "s" + id.
 */
package app.bridge2;

public final class aB {
    private aB() {
    }

    public static String a(int id) {
        return NativeBridge.getString(id);
    }
}
