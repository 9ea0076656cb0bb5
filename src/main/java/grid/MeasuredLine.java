package grid;

import java.util.List;

public final class MeasuredLine {

    public final int lineIndex;

    public final MeasuredItem[] items;

    public final ItemSizes sizes;

    public final List spans;

    /** Space after this line; 0 for the last. */
    public final int spacing;

    public MeasuredLine(int lineIndex, MeasuredItem[] items, ItemSizes sizes, List spans, int spacing) {
        this.lineIndex = lineIndex;
        this.items = items;
        this.sizes = sizes;
        this.spans = spans;
        this.spacing = spacing;
    }

}
