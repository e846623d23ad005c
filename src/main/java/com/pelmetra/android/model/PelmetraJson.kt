package com.pelmetra.android.model

import kotlinx.serialization.json.Json

/**
 * Lenient Json for parsing and emitting pelmetra.
 *
 * - `ignoreUnknownKeys` — unknown fields are skipped
 * - `coerceInputValues` — null on a non-nullable field falls back to default
 * - `isLenient` — accept minor formatting mistakes
 * - `explicitNulls = false` — omit null fields on encode
 * - `encodeDefaults = false` — don't bloat JSON with default values
 * - `classDiscriminator = "kind"`
 */
val pelmetraJson: Json = Json {
    ignoreUnknownKeys = true
    // An unknown enum value also falls back to the field's default, if the field has one.
    coerceInputValues = true
    isLenient = true
    explicitNulls = false
    // Fields equal to their defaults are omitted, so readers must apply the same defaults.
    encodeDefaults = false
    // This only affects polymorphic types.
    classDiscriminator = "kind"
    // Output is indented two spaces per level.
    prettyPrint = true
    prettyPrintIndent = "  "
}

/** Convert the domain Testable to its serialized form. */
fun Testable.toSurrogate(): TestableSurrogate = TestableSurrogate(
    id = id,
    commitId = commitId,
    description = description,
    testInstructions = testInstructions,
    results = results,
    imageUrls = imageUrls,
    createdAt = createdAt,
    updatedAt = updatedAt,
    agentId = agentId,
    claimedAt = claimedAt,
    email = email,
    target = target,
    sessionId = sessionId,
    candidateSessionId = candidateSessionId,
    preferOpenSource = preferOpenSource,
    workingOn = workingOn,
    transcriptionModel = transcriptionModel,
    platform = platform,
)
