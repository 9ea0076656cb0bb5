package layout;

public final class Ranges {

    private static final int UNBOUNDED = 0xFFFF;

    /** Packs four sizes, 16 bits each, into one long; Integer.MAX_VALUE is kept as unbounded. */
    public static long packConstraints(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        return (pack(minWidth) << 48) | (pack(maxWidth) << 32) | (pack(minHeight) << 16) | pack(maxHeight);
    }

    private static long pack(int size) {
        return size == Integer.MAX_VALUE ? UNBOUNDED : Math.min(size, UNBOUNDED - 1);
    }

}
