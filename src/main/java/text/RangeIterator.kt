/*
 * Lazily yields the index ranges of the pieces of ranges.input that lie between matches, which
 * ranges.getNextMatch returns as (index, length) pairs from a search position. hasNext and next
 * share a three-valued state, so each piece is computed once however often hasNext is called.
 * After the last match, the rest of the input becomes one final piece and iteration ends.
 */
package text

import split.SplitRanges
import java.util.NoSuchElementException

class RangeIterator(
    private val ranges: SplitRanges,
) : Iterator<IntRange> {

    private var currentStartIndex = 0.coerceIn(0, ranges.input.length)
    private var nextSearchIndex = currentStartIndex

    private var nextItem: IntRange? = null

    // -1: next item not computed yet, 0: no more items, 1: next item ready
    private var state = -1

    private fun computeNext() {
        val input = ranges.input

        // A negative search index means the final piece was already produced.
        if (nextSearchIndex < 0) {
            state = 0
            nextItem = null
        } else {

            // Reached only after a zero-length match at the very end of the input, which leaves
            // the remainder from currentStartIndex as the last piece.
            if (nextSearchIndex > input.length) {
                nextItem = IntRange(currentStartIndex, input.lastIndex)
                nextSearchIndex = -1
            } else {
                val match = ranges.getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    nextItem = IntRange(currentStartIndex, input.lastIndex)
                    nextSearchIndex = -1
                } else {

                    val (index, length) = match
                    // For "a,b" with a match (1, 1), the piece is 0..0, and the next start is 2.
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length

                    // For a zero-length match, the search steps one past the match so the same
                    // position is not matched again forever.
                    nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                }
            }

            state = 1
        }
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            computeNext()
        }
        if (state == 0) throw NoSuchElementException()
        val item = nextItem as IntRange
        nextItem = null
        state = -1 // Population done, next item needs to be calculated
        return item
    }

}
