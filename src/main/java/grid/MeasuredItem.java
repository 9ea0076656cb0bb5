package grid;

/** One item placed in a line. */
public final class MeasuredItem {

    public final int index;

    public final long constraints;

    public final int column;

    public final int span;

    public MeasuredItem(int index, long constraints, int column, int span) {
        this.index = index;
        this.constraints = constraints;
        this.column = column;
        this.span = span;
    }

}
