/*
 * Checks the habit template catalogue. The cases cover its display order, lookup by name, and the
 * default setting and verification methods each template starts with. They also cover a migration
 * that gives exercise-like habits the Exercise template's methods, and how arbitrary habits are
 * ordered for display.
 */
package com.jalletia.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// JalleTiaApp is not in the build yet (app/excluded-sources.txt); a plain Application hosts this test until it is.
@Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class HabitTemplatesTest {
    private val video = VerificationMethod("video", "Record a video", "video.fill", VerificationType.VIDEO)
    private fun habit(name: String, methods: List<VerificationMethod> = emptyList()) =
        UserHabit(templateName = name, icon = "", color = "", configValue = "", verificationMethod = video, verificationMethods = methods)

    @Test fun templatesGiveTheirStartingGoalsAndMethods() {
        assertEquals(listOf("Sleep", "Healthy Tech Use", "Mindfulness", "Exercise", "Reading", "Writing",
            "Brush Teeth", "Meal Prep", "Walk Outside"), HabitTemplates.templatesForDisplay().map { it.name })
        fun named(n: String) = HabitTemplates.template(n)!!
        // Lookup resolves other names to a template and ignores case, so Morning Meditation gives
        // Mindfulness; a name it does not know gives null.
        assertEquals("Mindfulness", named("Morning Meditation").name)
        assertEquals("Brush Teeth", named("brush teeth").name)
        assertNull(HabitTemplates.template("Knitting"))

        assertEquals("3000 steps in 30 min", named("Walk Outside").defaultConfigValue)
        assertEquals(VerificationType.STEP_COUNT, named("Walk Outside").defaultVerificationMethod.type)
        assertEquals("1 day/week", named("Meal Prep").defaultConfigValue)
        assertEquals("Keep the filter on", named("Healthy Tech Use").defaultConfigValue)
        assertEquals("22:30-07:00", named("Sleep").defaultConfigValue)
        assertEquals(2, HabitTemplates.fixedDurationMinutes(habit("Brush Teeth")))
        // Exercise starts with video and location, while Reading keeps just the method passed in.
        assertEquals(listOf(VerificationType.VIDEO, VerificationType.LOCATION),
            HabitTemplates.startingVerificationMethods(named("Exercise"), video).map { it.type })
        assertEquals(listOf(video), HabitTemplates.startingVerificationMethods(named("Reading"), video))
    }

    @Test fun exerciseHabitsGainTheTemplatesMethodsOnce() {
        // Gym gains video and location like Exercise, and Reading comes back equal to its input.
        val (migrated, changed) = HabitTemplates.enablingExerciseMultiVerification(listOf(habit("Gym"), habit("Reading")))
        assertTrue(changed)
        assertEquals(listOf(VerificationType.VIDEO, VerificationType.LOCATION), migrated[0].effectiveVerificationMethods.map { it.type })
        assertEquals(habit("Reading"), migrated[1])
        // A second pass over the migrated list reports no change, so it does not add the methods
        // twice.
        assertFalse(HabitTemplates.enablingExerciseMultiVerification(migrated).second)
    }

    @Test fun habitsShowInBalancedLifeOrder() {
        val names = listOf("Walk Outside", "Knitting", "Sleep", "Gym session", "Origami", "Healthy Tech Use", "Read & Meditate")
        // Names tied to templates follow the catalogue order: Read & Meditate after Healthy Tech
        // Use, and Gym session before Walk Outside. Names matching no template come last.
        assertEquals(listOf("Sleep", "Healthy Tech Use", "Read & Meditate", "Gym session", "Walk Outside", "Knitting", "Origami"),
            names.map { habit(it) }.sortedByCanonicalDisplayOrder().map { it.templateName })
    }
}
