/*
 * Lazily maps each source element together with its zero-based position through transformer. Each
 * iterator keeps its own counter, so every iteration restarts at index 0, and transformer runs
 * only when next is called.
 */
package app.sequence

internal class TransformIndexedSequence<T, R>(
    private val sequence: kotlin.sequences.Sequence<T>,
    private val transformer: (Int, T) -> R
) : kotlin.sequences.Sequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        var index = 0

        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): R {
            val currentIndex = index++
            // A negative index means the counter has overflowed
            if (currentIndex < 0) throw ArithmeticException("Index overflow has happened.")
            return transformer(currentIndex, iterator.next())
        }
    }


}
