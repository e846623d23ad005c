package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalletia.android.activity.ActivityRepository
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.FriendHabitRow
import com.jalletia.android.data.FriendRow
import com.jalletia.android.data.FriendVerificationRecordRow
import com.jalletia.android.data.FriendsService
import com.jalletia.android.data.HabitRepository
import com.jalletia.android.data.UserHabit
import com.jalletia.android.data.isTechUseHabitName
import com.jalletia.android.data.sortedByCanonicalDisplayOrder
import com.jalletia.android.data.sortedByCanonicalHabitOrder
import com.jalletia.android.domain.HabitPeriod
import com.jalletia.android.domain.HabitPeriodProgress
import com.jalletia.android.domain.HabitPeriodScore
import com.jalletia.android.domain.PeriodHabit
import com.jalletia.android.filter.FilterDeviceStatus
import com.jalletia.android.filter.FilterStatusEvent
import com.jalletia.android.ui.components.HabitObjectKind
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.jan.supabase.gotrue.SessionStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/** Friends scoreboard: you and your friends scored side by side over the
 *  chosen period via [HabitPeriodProgress]. Each person's habits and records
 *  are loaded together; the period only narrows which records fall in the
 *  window. */
@HiltViewModel
class FriendsViewModel @Inject constructor(
    private val service: FriendsService,
    private val habits: HabitRepository,
    private val auth: AuthRepository,
    private val activity: ActivityRepository,
) : ViewModel() {

    /** One scoreboard competitor, already reduced to label + score summary. */
    data class PersonUi(
        val rowId: String = "",
        val email: String = "",
        val scores: List<HabitPeriodScore> = emptyList(),
    )

    /** Friends scoreboard state: you (always present) plus the other competitors. */
    data class UiState(
        val period: HabitPeriod = HabitPeriod.WEEK,
        val you: PersonUi = PersonUi(),
        val friends: List<PersonUi> = emptyList(),
    )

    /** Last-fetched source rows, kept so a period switch recomputes without
     *  another round-trip. */
    private var friendRows: List<FriendRow> = emptyList()
    private var recordsByOwner: Map<String, List<FriendVerificationRecordRow>> = emptyMap()
    private var habitsByOwner: Map<String, List<FriendHabitRow>> = emptyMap()
    /** Each person's filter device states and status events; only fetched
     *  for owners with a tech-use habit. */
    private var filterEventsByOwner: Map<String, List<FilterStatusEvent>> = emptyMap()
    private var filterDevicesByOwner: Map<String, List<FilterDeviceStatus>> = emptyMap()
    /** Your own nightly sleep verdicts by day: 1.0 for a hit, 0.0 for a miss. */
    @Volatile
    private var sleepCreditsByDay: Map<LocalDate, Double> = emptyMap()
    /** One credits load at a time, so an overlapping one can't publish over the nights this one scored. */
    private val sleepCreditsGate = Mutex()

    /** Today's drift from the sleep schedule as a phrase, or null. */
    @Volatile
    private var myNightDrift: String? = null

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Every Authenticated emission triggers a full reload.
            auth.sessionStatus.collect { if (it is SessionStatus.Authenticated) refresh() }
        }
        viewModelScope.launch {
            // Local habit edits only rescore from cached data, with no fetch.
            habits.habits.collect { rebuild() }
        }
    }

    fun setPeriod(period: HabitPeriod) {
        // Publishing the period first lets the screen rescore at once with cached sleep credits.
        // It rescores again once credits for the new window are loaded.
        _state.value = _state.value.copy(period = period)
        rebuild()
        viewModelScope.launch {
            loadSleepCredits(period)
            rebuild()
        }
    }

    fun removeFriend(friend: PersonUi) {
        viewModelScope.launch {
            // A failed removal is ignored. The refresh that follows shows whatever the server
            // still holds.
            runCatching { service.removeFriend(friend.rowId) }
            refresh()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            runCatching {
                // If one async call fails, the others are cancelled and runCatching absorbs the
                // error. Fields assigned before the failure keep their new values and the rest
                // keep their old ones. Owners missing from a map fall back to empty lists when
                // rebuilt.
                coroutineScope {
                    val me = auth.currentUserId()
                    val friendsDeferred = async { service.fetchFriends() }
                    val myRecords = async { service.friendVerificationRecords(me) }
                    val myFilter = async {
                        // Your tech-use check reads the local habit list, not the server.
                        val hasTechUse = myHabits().any { it.templateName.isTechUseHabitName() }
                        filterFor(me, hasTechUse)
                    }

                    // Friend rows are needed before the per-friend fan-out can start.
                    friendRows = friendsDeferred.await()

                    // Fan out: habits and records per friend, concurrently.
                    // Filter data is fetched only for owners with a tech-use
                    // habit.
                    val perOwner = friendRows.map { row ->
                        val other = row.otherId(me)
                        async {
                            val habitRows = service.friendHabits(other)
                            val records = service.friendVerificationRecords(other)
                            val hasTechUse = habitRows.any { it.templateName.isTechUseHabitName() }
                            // Filter data waits for the habit rows, because the tech-use check
                            // depends on them.
                            OwnerLoad(other, habitRows, records, filterFor(other, hasTechUse))
                        }
                    }.map { it.await() }
                    habitsByOwner = perOwner.associate { it.ownerId to it.habits }
                    recordsByOwner =
                        perOwner.associate { it.ownerId to it.records } +
                            (me to myRecords.await())
                    val mine = myFilter.await()
                    filterEventsByOwner =
                        perOwner.associate { it.ownerId to it.filter.events } +
                            (me to mine.events)
                    filterDevicesByOwner =
                        perOwner.associate { it.ownerId to it.filter.devices } +
                            (me to mine.devices)
                }
            }
            // A failed fetch leaves previous data (maybe empty) on screen rather
            // than crashing the tab.
            rebuild()
            // Sleep credits load after the server data, and a second rebuild publishes them.
            loadSleepCredits(_state.value.period)
            rebuild()
        }
    }

    private suspend fun filterFor(ownerId: String, hasTechUse: Boolean): OwnerFilter {
        // Owners without a tech-use habit, or with a blank id, get empty filter data and no
        // network calls.
        if (!hasTechUse || ownerId.isEmpty()) return OwnerFilter()
        val devices = service.filterDevices(ownerId)
        val events = service.filterEvents(ownerId)
        return OwnerFilter(devices = devices, events = events)
    }

    /** Filter data for one owner: exported device state and OFF/ON flips. */
    private data class OwnerFilter(
        val devices: List<FilterDeviceStatus> = emptyList(),
        val events: List<FilterStatusEvent> = emptyList(),
    )

    /** One friend's loaded habits, records and filter data. */
    private data class OwnerLoad(
        val ownerId: String,
        val habits: List<FriendHabitRow>,
        val records: List<FriendVerificationRecordRow>,
        val filter: OwnerFilter,
    )

    /** Your own habits in canonical display order. */
    private fun myHabits(): List<UserHabit> =
        habits.habits.value.sortedByCanonicalDisplayOrder()

    /** Recompute the Summary scores for the current period from the loaded
     *  habits and records, then publish. Your own habits come from the local
     *  list. */
    private fun rebuild() {
        val me = auth.currentUserId()
        val period = _state.value.period

        val myPeriodHabits = myHabits().mapNotNull { habit ->
            habit.id?.let { periodHabit(habit, it) }
        }
        // Merge in marks you have made today but have not yet synced to the
        // server, so your own scoreboard reflects them instantly instead of
        // lagging a poll behind.
        val storedCompletions = recordsByOwner[me].orEmpty()
        /**
         * Only your own feed gets local marks merged in; friends' scores use server records alone.
         */
        val myCompletions = withTodaysUnsyncedCompletions(storedCompletions)
        val myFilterEvents = filterEventsByOwner[me].orEmpty()
        val myFilterDevices = filterDevicesByOwner[me].orEmpty()
        // Only your own scores get sleep credits and the night drift phrase.
        val myScores = HabitPeriodProgress.scores(
            myPeriodHabits,
            myCompletions,
            period,
            myFilterEvents,
            myFilterDevices,
            sleepCreditsByDay,
            myNightDrift,
        )

        val you = PersonUi(
            rowId = "",
            email = "",
            scores = myScores,
        )

        val friendUis = friendRows.map { row ->
            val other = row.otherId(me)
            // Friend habits are put into canonical order by template name to line up with your own
            // list.
            val theirHabits = habitsByOwner[other].orEmpty().sortedByCanonicalHabitOrder { it.templateName }
            val periodHabits = theirHabits.map { periodHabit(it) }
            val completions = recordsByOwner[other].orEmpty()
            val events = filterEventsByOwner[other].orEmpty()
            val devices = filterDevicesByOwner[other].orEmpty()
            PersonUi(
                rowId = row.id,
                email = row.otherEmail(me),
                scores = HabitPeriodProgress.scores(
                    periodHabits,
                    completions,
                    period,
                    events,
                    devices,
                ),
            )
        }

        _state.value = _state.value.copy(you = you, friends = friendUis)
    }

    /** Merge today's local completion marks into the scoreboard feed: adds a
     *  synthetic verified row for any habit completed today that is not
     *  already represented by a verified record from today. Stored rows are
     *  kept as they are. */
    private fun withTodaysUnsyncedCompletions(
        stored: List<FriendVerificationRecordRow>,
    ): List<FriendVerificationRecordRow> {
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        // Today's verified records; unverified ones do not mask a local mark.
        val syncedToday = stored
            .asSequence()
            .filter {
                // Only verified records whose timestamp falls on today's date in the device's zone
                // hide a local mark. Habit ids are lowercased on both sides because period habits
                // carry lowercased ids.
                it.isVerified &&
                    Instant.ofEpochMilli(it.timestamp.toEpochMilliseconds()).atZone(zone).toLocalDate() == today
            }
            .mapNotNull { it.habitId?.lowercase() }
            .toSet()

        // The synthetic row is stamped with the current instant, so it always lands in today's
        // slot of the window.
        val nowInstant = Clock.System.now()
        val unsynced = myHabits().mapNotNull { habit ->
            val id = habit.id ?: return@mapNotNull null
            if (!habit.isCompletedToday) return@mapNotNull null
            if (id.lowercase() in syncedToday) return@mapNotNull null
            FriendVerificationRecordRow(
                id = "local-$id",
                habitId = id,
                timestamp = nowInstant,
                isVerified = true,
            )
        }
        // Stored rows pass through untouched. For example, if habit A has a verified record today
        // and habit B is marked done locally with no record, exactly one synthetic row is added
        // for B.
        return stored + unsynced
    }

    /** Convert one of your own habits to the shared period shape. */
    private fun periodHabit(habit: UserHabit, id: String): PeriodHabit =
        PeriodHabit(
            id = id.lowercase(),
            name = habit.templateName,
            kind = HabitObjectKind.classify(
                name = habit.templateName,
                hasSleepSchedule = habit.sleepSchedule != null,
                hasStepGoal = habit.stepGoal != null,
            ),
            startedTrackingAt = habit.createdAt,
            sleepBedtime = habit.sleepSchedule?.first,
            sleepWakeTime = habit.sleepSchedule?.second,
        )

    /** Convert a friend's habit row: the kind and sleep schedule come from
     *  its name and config; there is no step goal to classify by. */
    private fun periodHabit(row: FriendHabitRow): PeriodHabit {
        val schedule = HabitPeriodProgress.sleepScheduleFrom(row.templateName, row.configValue)
        return PeriodHabit(
            id = row.id.lowercase(),
            name = row.templateName,
            kind = HabitObjectKind.classify(row.templateName, hasSleepSchedule = schedule != null),
            startedTrackingAt = row.startedTrackingAt,
            sleepBedtime = schedule?.first,
            sleepWakeTime = schedule?.second,
        )
    }

    /** Your own nightly sleep verdicts: score each night in the window
     *  against the bedtime habit's times. Nights already scored are kept;
     *  today's is always rescored. No bedtime habit means no sleep credit. */
    private suspend fun loadSleepCredits(period: HabitPeriod) {
        // Without a sleep schedule the function returns early, leaving any earlier credits and
        // drift phrase in place.
        val schedule = myHabits().firstNotNullOfOrNull { it.sleepSchedule }
            ?: return
        val (bedtime, wakeTime) = schedule
        val days = HabitPeriodProgress.days(period)
        withContext(Dispatchers.IO) { sleepCreditsGate.withLock {
            val zone = ZoneId.systemDefault()
            // Best-effort refresh of other devices' activity around the
            // window; failures are ignored.
            runCatching {
                // The fetch window pads one day on each side. A Monday-to-Sunday period fetches
                // from midnight on the Sunday before to midnight on the Monday after, which covers
                // nights that straddle the period's edges.
                val fetchFrom = days.first().minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                val fetchTo = days.last().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                activity.refreshOtherDevices(fetchFrom, fetchTo)
            }
            val today = LocalDate.now()
            val credits = sleepCreditsByDay.toMutableMap()
            for (day in days) {
                // Days already cached are not re-evaluated, so switching periods only scores new
                // nights. Today is rescored on every load because its night may still be in
                // progress.
                if (day == today || day !in credits) {
                    val verdict = activity.evaluateNight(day, bedtime, wakeTime)
                    if (verdict != null && verdict.isConclusive) {
                        credits[day] = if (verdict.hit) 1.0 else 0.0
                    } else {
                        // Dropping the entry lets the score treat the night as missing data rather
                        // than a 0.0 miss.
                        credits.remove(day) // gaps are no-data, never failures
                    }
                }
            }
            // Today's drift phrase against the schedule, computed once per load.
            val edges = activity.nightEdges(today, bedtime, wakeTime)
            // The drift phrase always describes today's night, whatever period is selected.
            myNightDrift = HabitPeriodProgress.nightDriftPhrase(edges?.bedEdge, edges?.wakeEdge)
            // The map is built on a copy and published in one write to the volatile field, so a
            // concurrent rebuild sees either the old set or the new one.
            sleepCreditsByDay = credits
        } }
    }

}
