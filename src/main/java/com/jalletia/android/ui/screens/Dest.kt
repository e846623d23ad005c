package com.jalletia.android.ui.screens

/**
 * Only ALLOW or BLOCK; private, so usable only within this file.
 */
private enum class Dest { ALLOW, BLOCK }
