/*
 * Lazily yields only the source elements that pass predicate, pulling from the source just as far
 * as the next match. hasNext and next share a cached lookahead, so repeated hasNext calls consume
 * nothing.
 */
package app.sequence

internal class FilterSequence<T>(
    private val sequence: kotlin.sequences.Sequence<T>,
    private val predicate: (T) -> Boolean
) : kotlin.sequences.Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        // -1 means not yet looked ahead, 1 means nextItem holds a match, 0 means exhausted.
        // Example: source 1, 2, 3 with an odd test: next returns 1 and resets to -1; the following
        // hasNext skips 2 and caches 3.
        var nextState: Int = -1
        var nextItem: T? = null

        // Skips elements that fail the predicate; ends when the source is exhausted
        fun calcNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (predicate(item)) {
                    nextItem = item
                    nextState = 1
                    return
                }
            }
            nextState = 0
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }

        override fun next(): T {
            if (nextState == -1)
                calcNext()
            if (nextState == 0) throw NoSuchElementException()
            val result = nextItem as T

            // Clean next to avoid keeping reference on yielded instance
            nextItem = null
            nextState = -1
            return result
        }
    }
}
