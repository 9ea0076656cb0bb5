/*
 * String helpers: mixHash adds a string's hashCode to a running hash and then scales it, and
 * startBuilder joins five strings into one builder.
 */
package text;

public final class Strings {

    public static int mixHash(int hash, int multiplier, String value) {
        return (hash + value.hashCode()) * multiplier;
    }

    public static StringBuilder startBuilder(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

}
