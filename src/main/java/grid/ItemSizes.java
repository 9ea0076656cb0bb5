package grid;

/** Cell sizes and offsets of a grid's columns. */
public final class ItemSizes {

    public final int[] sizes;

    public final int[] offsets;

    public ItemSizes(int[] sizes, int[] offsets) {
        this.sizes = sizes;
        this.offsets = offsets;
    }

}
