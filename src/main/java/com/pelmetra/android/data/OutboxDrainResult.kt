/*
 * Holds three counts from an outbox drain: entries confirmed, entries failed, and entries still
 * remaining.
 */
package com.pelmetra.android.data

data class OutboxDrainResult(val confirmed: Int, val failed: Int, val remaining: Int)
