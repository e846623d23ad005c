/*
 * Gives the text describing what a habit's verification video should show. A non-blank user
 * description wins. Otherwise a canned description is chosen by keywords in the template name,
 * with a generic sentence that quotes the name as the last resort.
 */
package com.jalletia.android.data.verification

import com.jalletia.android.data.UserHabit
import java.util.Locale

val UserHabit.videoVerificationDescription: String
    get() = verificationDescription?.trim().orEmpty().ifEmpty {
        val lower = templateName.lowercase(Locale.ROOT)
        // The first matching branch wins, and matching is by substring on the name lowercased with
        // Locale.ROOT. "Morning Meditation" contains "medit", so it gets the sitting-still text.
        // "Bread Baking" contains "read", so it gets the reading text. A name with no keyword is
        // quoted in its original casing.
        when {
            "medit" in lower || "mindful" in lower ->
                "There is a person present in the image and they are simply sitting still — for example sitting on the floor, on a cushion, or on a chair without doing anything else. If the person is moving around, doing some other activity, or if there is no person in the image at all, then they are NOT doing this."
            "exercise" in lower || "workout" in lower ->
                "There is a person present in the image and they are physically exercising — for example lifting weights, doing push-ups, sit-ups or other calisthenics, running or jogging in place, cycling, doing yoga, or stretching. If the person is sitting still doing nothing, on their phone, doing an unrelated activity, or if there is no person in the image at all, then they are NOT doing this."
            "read" in lower ->
                "There is a person present in the image and they are reading — holding an open book, e-reader, or printed material and looking at it. If the person is on their phone, doing an unrelated activity, or if there is no person or reading material in the image at all, then they are NOT doing this."
            "tooth" in lower || "brush" in lower ->
                "There is a person present in the image and they are brushing their teeth — holding a toothbrush at or in their mouth, actively brushing. If the person is just holding a toothbrush without brushing, doing an unrelated activity, or if there is no person or toothbrush in the image at all, then they are NOT doing this."
            else ->
                "There is a person present in the image and they are clearly and actively doing \"$templateName\" right now."
        }
    }
