/*
 * Hash and switch helpers: mixHash adds the value to the hash and then multiplies, so value 3,
 * hash 4 and multiplier 31 give 217.
 */
package util;

public final class Hashing {

    public static int mixHash(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }

    /** The switch case of a strategy's enum ordinal: 0 least squares, 1 impulse, -1 for none. */
    public static int caseIndex(int ordinal) {
        return ordinal == 0 || ordinal == 1 ? ordinal : -1;
    }

}
