/*
 * Pairs raw media bytes with their filename; as a data class, equality compares the byte array by
 * reference, not content.
 */
package com.pelmetra.android.data

data class MediaBlob(val data: ByteArray, val filename: String)
