package com.jalletia.android.data

import kotlinx.serialization.Serializable

/**
 * A habit's screen-time settings. No setting is read or written yet, so it carries none.
 */
@Serializable
class ScreenTimeConfig
