package com.jalletia.android.ui.screens

/**
 * Only ALLOW or BLOCK: where a recorded site goes.
 */
internal enum class Dest { ALLOW, BLOCK }
