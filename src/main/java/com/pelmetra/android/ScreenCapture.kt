package com.pelmetra.android

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Screenshots of the app for testables. */
object ScreenCapture {
    /**
     * Draws the current activity's window into a PNG in [PelmetraEnv.imagesDir]; the file's name,
     * or null when [context] belongs to no activity or its window has no size yet.
     */
    fun captureToDisk(context: Context): String? {
        var c: Context? = context
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        val view = (c as? Activity)?.window?.decorView?.rootView ?: return null
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val name = "screenshot-${UUID.randomUUID()}.png"
        FileOutputStream(File(PelmetraEnv.imagesDir, name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        return name
    }
}
