/*
 * Limits a sequence to its first count elements, pulling no further from the source once count is
 * reached.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package app.sequence

internal class TakeSequence<T>(
    private val sequence: kotlin.sequences.Sequence<T>,
    private val count: Int
) : kotlin.sequences.Sequence<T>,
    DropTakeSequence<T> {
    /**
     * Taking count or more again changes nothing, so the same instance is returned; e.g. with
     * count 5, take(3) gives TakeSequence(sequence, 3).
     */
    override fun take(n: Int): kotlin.sequences.Sequence<T> =
        if (n >= count) this else TakeSequence(sequence, n)

    /**
     * Dropping count or more leaves nothing; otherwise the work goes to SubSequence with n and
     * count.
     */
    override fun drop(n: Int): kotlin.sequences.Sequence<T> =
        if (n >= count) emptySequence() else SubSequence(sequence, n, count)

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var left = count
        val iterator = sequence.iterator()

        override fun hasNext(): Boolean = left > 0 && iterator.hasNext()
        override fun next(): T {
            if (left == 0) throw NoSuchElementException()
            --left
            return iterator.next()
        }
    }

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

}
