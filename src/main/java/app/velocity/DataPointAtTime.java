/*
 * Holds one mutable timed sample, a millisecond time paired with a float value, that compares and
 * hashes by both fields.
 */
package app.velocity;

import format.TextFormat;

public final class DataPointAtTime {

    public long time;

    public float dataPoint;

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DataPointAtTime)) {
            return false;
        } else {
            DataPointAtTime point = (DataPointAtTime) other;
            if (time != point.time) {
                return false;
            } else {
                // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which
                // matches Float.hashCode.
                return Float.compare(dataPoint, point.dataPoint) == 0;
            }
        }
    }

    public final int hashCode() {
        int hash = Long.hashCode(time);
        return Float.hashCode(dataPoint) + hash * 31;
    }

    public final String toString() {
        return TextFormat.appendAndClose((new StringBuilder("DataPointAtTime(time=")).append(time).append(", dataPoint="), dataPoint, ')');
    }

}
