package grid;

import measure.MeasureRun;

/** Handed in by the grid's caller: which items make up a line. */
public interface ItemProvider {

    MeasureRun lineAt(int lineIndex);

}
