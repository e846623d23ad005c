package com.pelmetra.android.model

/** Media file that could not be read. */
class OutboxCorruptMediaException(val filename: String, val readableReason: String) :
    Exception("Corrupt media '$filename': $readableReason")
