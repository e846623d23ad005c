/*
 * Pairs the listed Testable items with a separate rawCount integer.
 */
package com.pelmetra.android.github

import com.pelmetra.android.model.Testable

data class FolderListing(val items: List<Testable>, val rawCount: Int)
