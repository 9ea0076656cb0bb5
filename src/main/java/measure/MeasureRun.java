package measure;

import java.util.List;

/** One line of a grid: the index of its first item and the spans of its items. */
public final class MeasureRun {

    public final int firstIndex;

    public final List spans;

    public MeasureRun(int firstIndex, List spans) {
        this.firstIndex = firstIndex;
        this.spans = spans;
    }

}
