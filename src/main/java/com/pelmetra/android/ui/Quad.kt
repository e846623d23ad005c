package com.pelmetra.android.ui

/**
 * File-private, so only code in this file can create or read it.
 */
private data class Quad(val a: Float, val b: Float, val c: Float, val d: Float)
