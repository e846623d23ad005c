/*
 * Orders Testables newest first by updatedAt, because the arguments to compareValues are swapped.
 */
package com.pelmetra.android.github

import com.pelmetra.android.model.Testable

import kotlin.comparisons.compareValues

internal class UpdatedAtDescendingComparator : Comparator<Testable> {
    override fun compare(a: Testable, b: Testable): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
