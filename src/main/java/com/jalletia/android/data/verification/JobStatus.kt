/*
 * Serializable set of states a verification job can be in.
 */
package com.jalletia.android.data.verification

import kotlinx.serialization.Serializable

@Serializable
enum class JobStatus { PENDING, UPLOADING, VERIFIED, FAILED }
