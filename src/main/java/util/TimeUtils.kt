/*
 * Half-open ranges: offset 10 with size 5 covers 10 through 14.
 */
package util

object TimeUtils {
    /** The span that starts at offset and lasts size. */
    fun fromOffsetAndSize(offset: Long, size: Long): LongRange = offset until offset + size
}
