/*
 * Four private states, IDLE through DONE, visible only within this file.
 */
package com.jalletia.android.ui.screens

private enum class Phase { IDLE, RECORDING, PROCESSING, DONE }
