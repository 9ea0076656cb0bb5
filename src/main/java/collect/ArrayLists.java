package collect;

import java.util.Arrays;
import java.util.List;

public final class ArrayLists {

    /** A fixed-size list over the array. */
    public static <T> List<T> fromArray(T[] items) {
        return Arrays.asList(items);
    }

}
