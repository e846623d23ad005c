/*
 * Declares an exception type that carries only a message, passed straight to Exception.
 */
package com.pelmetra.android.vm

class SubmitException(message: String) : Exception(message)
