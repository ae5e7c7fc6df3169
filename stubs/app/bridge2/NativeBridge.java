/*
 * Stand-in for the app's string table. The real table is not in the sources; this stand-in
 * returns an opaque token, "s" + id, for every lookup (the same token on every call), and its
 * registrations do nothing.
 */
package app.bridge2;

public final class NativeBridge {
    private NativeBridge() {
    }

    public static String getString(int id) {
        return "s" + id;
    }

    public static String a(int id) {
        return getString(id);
    }

    public static String decode(int id) {
        return getString(id);
    }

    public static String get(int id) {
        return getString(id);
    }

    public static String lookup(int id) {
        return getString(id);
    }

    public static void a(Class<?> type, int id) {
    }

    public static void register(Class<?> type, int id) {
    }

    public static void registerClass(Class<?> type, int id) {
    }
}
