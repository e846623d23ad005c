package com.pelmetra.android.ui

/**
 * Internal, so the mascot's drawing code in Howie.kt can create and read it.
 */
internal data class Quad(val a: Float, val b: Float, val c: Float, val d: Float)
