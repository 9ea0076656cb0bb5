package grid;

public final class ItemSpan {

    public final long value;

    public ItemSpan(long value) {
        this.value = value;
    }

}
