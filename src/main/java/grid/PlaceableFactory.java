package grid;

/** Handed in by the grid's caller: measures one item under the given constraints. */
public interface PlaceableFactory {

    MeasuredItem createItem(int index, long constraints, int column, int span, int spacing);

}
