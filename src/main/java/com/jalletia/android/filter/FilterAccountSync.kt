package com.jalletia.android.filter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Serialise a block set to a [JsonObject] by re-parsing its own JSON form.
 */
internal fun FilterBlockSet.toWireJson(): JsonObject =
    Json.parseToJsonElement(toJson().toString()) as JsonObject
