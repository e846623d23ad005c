package com.pelmetra.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pelmetra.android.PelmetraEnv
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

internal fun savePendingPhoto(context: Context, uri: Uri, state: MutableState<String?>) {
    // A random name means repeated saves never overwrite each other's files.
    val filename = "photo-${UUID.randomUUID()}.jpg"
    // Any failure here is swallowed, and state keeps its old value.
    runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(File(PelmetraEnv.imagesDir, filename)).use { output -> input.copyTo(output) }
        } ?: return@runCatching
        // This is only reached when the image was copied and nothing above threw.
        state.value = filename
    }
}

/** [savePendingPhoto] for callers that take the name back: the saved file's name, or null when the copy failed. */
internal fun pickVisualToImagesDir(context: Context, uri: Uri): String? =
    mutableStateOf<String?>(null).also { savePendingPhoto(context, uri, it) }.value
