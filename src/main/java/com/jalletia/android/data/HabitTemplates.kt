/*
 * Holds a fixed catalog of habit templates and derives each user habit's settings from the
 * template matched to its templateName, falling back to defaults when nothing matches. A template
 * is matched by exact case-insensitive name first, then by the keyword category from displayRank,
 * so one keyword table drives both lookup and display order. It can also give exercise habits the
 * Exercise template's full set of verification methods and reports whether any habit changed. The
 * only data kept is the immutable seed list.
 */
package com.jalletia.android.data

object HabitTemplates {
    /**
     * Each seed name falls in a different displayRank category, so the category fallback in
     * template maps each recognised keyword to exactly one template.
     */
    val seedData: List<HabitTemplate> = listOf(
        HabitTemplate(
            id = "sleep",
            name = "Sleep",
            icon = "moon.zzz.fill",
            color = "#BE8B5D",
            configPrompt = "When do you want to sleep and wake up?",
            configType = ConfigType.SLEEP_SCHEDULE,
            verificationOptions = listOf(
                VerificationMethod("activity", "Track with activity", "waveform.path.ecg", VerificationType.ACTIVITY)
            )
        ),
        HabitTemplate(
            id = "mindfulness",
            name = "Mindfulness",
            icon = "leaf.fill",
            color = "#8B7CB0",
            configPrompt = "How long do you want to be mindful each day?",
            configType = ConfigType.DAILY_DURATION,
            verificationOptions = listOf(video())
        ),
        HabitTemplate(
            id = "tech_use",
            name = "Healthy Tech Use",
            icon = "iphone",
            color = "#879C73",
            configPrompt = "What does healthy tech use mean for you?",
            configType = ConfigType.TEXT_ENTRY,
            verificationOptions = listOf(video()),
            startingValue = "Keep the filter on"
        ),
        HabitTemplate(
            id = "exercise",
            name = "Exercise",
            icon = "dumbbell.fill",
            color = "#B85C3E",
            configPrompt = "How long do you want to work out for each day?",
            configType = ConfigType.DAILY_DURATION,
            verificationOptions = listOf(video(), location())
        ),
        HabitTemplate(
            id = "meal_prep",
            name = "Meal Prep",
            icon = "fork.knife",
            color = "#B48587",
            configPrompt = "How many days a week do you prep meals?",
            configType = ConfigType.NUMBER_ENTRY,
            verificationOptions = listOf(video()),
            startingValue = "1 day/week"
        ),
        HabitTemplate(
            id = "writing",
            name = "Writing",
            icon = "pencil.line",
            color = "#C2A36B",
            configPrompt = "How long do you want to write each day?",
            configType = ConfigType.DAILY_DURATION,
            verificationOptions = listOf(video())
        ),
        HabitTemplate(
            id = "walk",
            name = "Walk Outside",
            icon = "figure.walk",
            color = "#5B87B5",
            configPrompt = "How many steps within 30 minutes counts as a walk?",
            configType = ConfigType.STEP_GOAL,
            startingStepGoal = 3000,
            verificationOptions = listOf(
                VerificationMethod("stepCount", "Walk X steps", "figure.walk", VerificationType.STEP_COUNT)
            )
        ),
        HabitTemplate(
            id = "reading",
            name = "Reading",
            icon = "book.fill",
            color = "#8B6F4E",
            configPrompt = "How long do you want to read each day?",
            configType = ConfigType.DAILY_DURATION,
            verificationOptions = listOf(video())
        ),
        HabitTemplate(
            id = "brush_teeth",
            name = "Brush Teeth",
            icon = "toothbrush",
            color = "#4FA3A9",
            configPrompt = "Brush for 2 minutes every day.",
            configType = ConfigType.DAILY_DURATION,
            verificationOptions = listOf(video()),
            startingValue = "2 min",
            fixedDailyMinutes = 2
        )
    )

    /**
     * Each call builds a new VerificationMethod, so templates do not share one instance.
     */
    private fun video() = VerificationMethod("video", "Record a video", "video.fill", VerificationType.VIDEO)
    private fun location() = VerificationMethod("location", "Verify location", "location.fill", VerificationType.LOCATION)

    /**
     * Example: "Morning Meditation" has no exact match, ranks 2 through "meditat", and so resolves
     * to Mindfulness, which ranks 2 through "mindful". A name ranked 100 returns null instead of
     * being compared to templates.
     */
    fun template(habitName: String): HabitTemplate? {
        // Match by name first, then by keyword category
        return seedData.firstOrNull { it.name.equals(habitName, ignoreCase = true) }
            ?: if (displayRank(habitName) != 100) seedData.firstOrNull { displayRank(it.name) == displayRank(habitName) } else null
    }

    /**
     * A habit with no matching template is treated as free text.
     */
    fun configType(habit: UserHabit): ConfigType = template(habit.templateName)?.configType ?: ConfigType.TEXT_ENTRY

    fun configPrompt(habit: UserHabit): String = template(habit.templateName)?.configPrompt ?: "What's your goal?"

    fun verificationOptions(habit: UserHabit): List<VerificationMethod> {
        // MANUAL entries are dropped even when the template lists them.
        val options = template(habit.templateName)?.verificationOptions.orEmpty().filter { it.type != VerificationType.MANUAL }
        // If no template matches, or only MANUAL options remain, the habit's own single method is
        // returned, so the list is never empty.
        return options.ifEmpty { listOf(habit.verificationMethod) }
    }

    /**
     * Among the seeds, only Brush Teeth sets this (2 minutes). Every other habit gets null.
     */
    fun fixedDurationMinutes(habit: UserHabit): Int? = template(habit.templateName)?.fixedDailyMinutes

    fun startingVerificationMethods(template: HabitTemplate, primary: VerificationMethod): List<VerificationMethod> {
        // The template options are added only when the name passes isExerciseHabitName and the
        // template offers more than one option.
        return if (template.name.isExerciseHabitName() && template.verificationOptions.size > 1) {
            listOf(primary) + template.verificationOptions
        } else {
            // distinctBy keeps the first entry of each type, so primary wins over a template
            // option of the same type. Example: Exercise with a video primary gives [primary
            // video, location].
            listOf(primary)
        }.distinctBy { it.type }
    }

    /** Gives exercise habits every verification method of the Exercise template when their set differs. */
    fun enablingExerciseMultiVerification(input: List<UserHabit>): Pair<List<UserHabit>, Boolean> {
        // The lookup uses the exact name "Exercise". Without that seed, the input comes back
        // unchanged with false.
        val exerciseTemplate = seedData.find { it.name == "Exercise" } ?: return input to false
        val desired = exerciseTemplate.verificationOptions
        // With one option or fewer there is nothing to add.
        if (desired.size <= 1) return input to false

        var changed = false
        val output = input.map { habit ->
            if (!habit.templateName.isExerciseHabitName()) return@map habit
            // Comparing sets of types ignores order, duplicates and method details, so only a
            // different mix of types counts as a change.
            val current = habit.effectiveVerificationMethods.map { it.type }.toSet()
            val target = desired.map { it.type }.toSet()
            if (current == target) return@map habit
            changed = true
            // The habit's primary method is put before the template options. Any de-duplication is
            // left to withVerificationMethods.
            habit.withVerificationMethods(listOf(habit.verificationMethod) + desired)
        }
        // The flag is true if at least one habit was rewritten.
        return output to changed
    }

    fun displayRank(name: String): Int {
        val n = name.lowercase()
        // The first matching branch wins, so "Sleep Journal" ranks 0, not 5.
        return when {
            n.contains("sleep") || n.contains("wake up") -> 0
            n.contains("healthy tech") || n.contains("distraction") -> 1
            n.contains("mindful") || n.contains("meditat") -> 2
            n.contains("exercise") || n.contains("workout") -> 3
            n.contains("read") -> 4
            n.contains("writ") || n.contains("gratitude") || n.contains("journal") -> 5
            n.contains("brush") || n.contains("teeth") || n.contains("tooth") -> 6
            n.contains("meal") || n.contains("diet") -> 7
            n.contains("walk") -> 8
            else -> 100
        }
    }

    fun sortedForDisplay(habits: List<UserHabit>): List<UserHabit> =
        habits.sortedBy { displayRank(it.templateName) }

    /**
     * The seeds come out as Sleep, Healthy Tech Use, Mindfulness, Exercise, Reading, Writing,
     * Brush Teeth, Meal Prep, Walk Outside.
     */
    fun templatesForDisplay(): List<HabitTemplate> = seedData.sortedBy { displayRank(it.name) }
}
