package util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The key=value pairs of a header value, such as an authentication header's parameters
 * (name="value", other=token), in their order; quotes around a value are dropped.
 */
public final class PropertyMap {

    /**
     * Example: realm="a b", nonce=x gives realm→a b and nonce→x. A quoted value may hold commas
     * and spaces but no quotes.
     */
    private static final Pattern PAIR = Pattern.compile("([^\\s,=]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    private PropertyMap() {
    }

    public static PropertyMap parse(String text) {
        PropertyMap map = new PropertyMap();
        Matcher matcher = PAIR.matcher(text);
        while (matcher.find()) {
            // A repeated name keeps its first position but takes the last value.
            map.values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return map;
    }

    public Iterable<String> names() {
        return values.keySet();
    }

    public String get(String name) {
        return values.get(name);
    }
}
