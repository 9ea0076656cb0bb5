package state;

/** Thrown from a branch that cannot happen; the number tells the branches of one method apart. */
public final class UnreachableState extends IllegalStateException {

    public UnreachableState(int branch) {
        super("Unreachable branch " + branch);
    }

}
