/*
 * Builds the Compose screen for the filter's on/off history: a list of devices, seven day rows of
 * bars with one lane per device, a legend, and a debug section that copies everything as text. On
 * first composition it loads the cached history from FilterHistoryStore and asks the view model to
 * refresh, then collects the store's device and event flows and the VPN service's running flag. A
 * once-a-minute clock feeds every time calculation. dayTracks turns the events into per-device
 * intervals for one day, and the same function feeds both the bars and the debug dump. A tap on a
 * bar resolves through offStretch to an OffSelection held in screen state, which fades the other
 * off stretches and shows its range under the day it starts on.
 */
package com.jalletia.android.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.filter.JalleTiaVpnService
import com.jalletia.android.filter.FilterDeviceId
import com.jalletia.android.filter.FilterDeviceStatus
import com.jalletia.android.filter.FilterHistory
import com.jalletia.android.filter.FilterHistoryStore
import com.jalletia.android.filter.FilterStatusEvent
import com.jalletia.android.filter.FilterStatusTimeline
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper
import kotlinx.coroutines.delay

/** At most this many days back (today plus six). */
private const val HISTORY_DAYS = 7

/** Bar fills for on and off stretches. */
private val BAR_ON_COLOR = Color(0xFF93A97E)
/**
 * Also colours the off total in a day's header and the duration in the readout, so the text
 * matches the bars.
 */
private val BAR_OFF_COLOR = Color(0xFFC0836F)

/**
 * The "No status reported" placeholder reuses this height, so an empty day takes as much room as a
 * one-lane day.
 */
private val BAR_HEIGHT = 22.dp
/**
 * Device rows and bar lanes share this icon width, so the icons line up vertically across the
 * whole screen.
 */
private val BAR_ICON_WIDTH = 24.dp

/**
 * On/off history: one bar per day of the last week, a lane per device,
 * and a tap-to-read summary of the off stretches.
 */
@Composable
fun FilterHistoryScreen(
    onBack: () -> Unit,
    vm: FilterViewModel = hiltViewModel(),
) {
    // The same context loads the store, identifies this device and reaches the clipboard in the
    // debug section.
    val context = LocalContext.current
    // Load the cached history, then ask for a fresh fetch.
    LaunchedEffect(Unit) {
        // The cache is loaded before the refresh, so something can show while the fresh fetch is
        // still running. The effect is keyed on Unit, so it runs once each time the screen enters
        // composition.
        FilterHistoryStore.load(context)
        vm.refresh()
    }

    val devices by FilterHistoryStore.devices.collectAsStateWithLifecycle()
    val events by FilterHistoryStore.events.collectAsStateWithLifecycle()
    // Whether the local VPN service is running right now. liveAdjusted uses it to bring this
    // device's status up to date.
    val running by JalleTiaVpnService.running.collectAsStateWithLifecycle()
    // Remembered per context, so the id lookup isn't repeated on every recomposition.
    val thisDevice = remember(context) { FilterDeviceId.current(context) }

    // Re-render once a minute so "now" ticks the live intervals forward.
    val now by produceState(FilterHistory.nowSeconds()) {
        // produceState cancels this loop when the screen leaves composition, and delay gives way
        // to that cancellation.
        while (true) {
            value = FilterHistory.nowSeconds()
            delay(60_000)
        }
    }

    // devices isn't passed to liveAdjusted. It is only a key, so the adjusted list is rebuilt
    // whenever the store publishes a new device list, the running flag flips, or the device id
    // changes.
    val tracked = remember(devices, running, thisDevice) {
        FilterHistoryStore.liveAdjusted(thisDevice, running)
    }
    // Sorting is keyed on the adjusted list, so it reruns only when that list changes.
    val orderedDevices = remember(tracked) { orderedDevices(tracked) }
    // Index 0 is today and index 6 is six days back. The list is rebuilt each minute as now ticks,
    // so the rows roll over at midnight.
    val days = remember(now) { (0 until HISTORY_DAYS).map { FilterHistory.dayStart(it, now) } }
    // Null means nothing is selected. Because this uses remember rather than rememberSaveable, the
    // selection is lost when the activity is recreated.
    var selected by remember { mutableStateOf<OffSelection?>(null) }

    HabitEditorPage(title = "History", onBack = onBack) {
        // ── Devices ────────────────────────────────────────────────────────
        SectionCaption("DEVICES")
        // Without devices the week is still drawn if there are events, since dayTracks then builds
        // lanes from the events' device ids.
        if (orderedDevices.isEmpty()) {
            Tile { Caption("No devices have reported yet", Paper.soft) }
        } else {
            orderedDevices.forEach { device ->
                DeviceRow(
                    device = device,
                    isThisDevice = device.deviceId == thisDevice,
                    now = now,
                )
            }
        }

        // ── The week ───────────────────────────────────────────────────────
        if (events.isEmpty() && orderedDevices.isEmpty()) {
            // This placeholder appears only when there are neither events nor devices.
            Tile { Caption("No on/off history yet", Paper.soft) }
        } else {
            // Each day gets its bars followed by its own readout row. The rows are recomputed when
            // the events, the devices, the day or the minute clock change.
            days.forEach { dayStart ->
                val tracks = remember(events, orderedDevices, dayStart, now) {
                    dayTracks(events, orderedDevices, dayStart, now)
                }
                // Tapping the stretch that is already selected clears the selection, and tapping a
                // different one replaces it.
                DayBars(
                    tracks = tracks,
                    dayStart = dayStart,
                    title = FilterHistory.dayText(dayStart, now),
                    selection = selected,
                    onSelectOff = { pick -> selected = if (pick == selected) null else pick },
                )
                // One readout per day, showing the selection only on its own day.
                OffReadout(pick = selected?.takeIf {
                    // The selection shows only under the day that holds its interval's start, as
                    // the one-argument FilterHistory.dayStart places that start.
                    FilterHistory.dayStart(it.interval.start) == dayStart
                })
            }
            // The On/Off legend is drawn once, below the last day.
            BarsKey()
        }

        // The debug dump gets the same ordered device list and events as the bars, so its
        // reconstructed intervals match what is drawn.
        DebugSection(context, orderedDevices, events, now)
    }
}

/** iOS first, then macOS, then everything else. */
private fun platformRank(platform: String): Int = when (platform) {
    "ios" -> 0
    "macos" -> 1
    else -> 2
}

/**
 * Devices are ordered by platform rank, then enrolment time, then id. A missing enrolledAt counts
 * as Long.MIN_VALUE, so an unenrolled device comes first within its platform. For example,
 * android@100, ios@null and ios@50 sort as ios@null, ios@50, android@100. The id breaks any tie,
 * so the order is always the same.
 */
private fun orderedDevices(devices: List<FilterDeviceStatus>): List<FilterDeviceStatus> =
    devices.sortedWith(
        compareBy<FilterDeviceStatus>(
            { platformRank(it.platform) },
            { it.enrolledAt ?: Long.MIN_VALUE },
            { it.deviceId },
        ),
    )

/**
 * Any platform string other than the three listed gets the generic devices icon.
 */
private fun platformIcon(platform: String): ImageVector = when (platform) {
    "android" -> Icons.Filled.PhoneAndroid
    "ios" -> Icons.Filled.PhoneIphone
    "macos" -> Icons.Filled.LaptopMac
    else -> Icons.Filled.Devices
}

/** A registered device: icon, name, and what we know about its last check-in. */
@Composable
private fun DeviceRow(device: FilterDeviceStatus, isThisDevice: Boolean, now: Long) {
    // A retired device stays listed but is dimmed to 60% opacity.
    Row(
        modifier = Modifier.fillMaxWidth()
            .alpha(if (device.isRetired) 0.6f else 1f)
            .background(Paper.raised, TILE_SHAPE)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon's content description is the platform label, so screen readers announce it.
        Icon(
            imageVector = platformIcon(device.platform),
            contentDescription = device.platformLabel,
            modifier = Modifier.size(BAR_ICON_WIDTH),
            tint = Paper.soft,
        )
        // The weight gives the text column all the width left after the icon.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "${device.platformLabel} · ${device.shortId}",
                    color = Paper.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // This badge marks the row whose id matches the id resolved for the phone running
                // the app.
                if (isThisDevice) {
                    Text(
                        text = "This device",
                        modifier = Modifier
                            .background(Paper.paper, RoundedCornerShape(50))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Paper.soft,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // The caption comes from deviceDetail, which picks a single fact to show.
            Caption(deviceDetail(device, now), Paper.soft)
        }
    }
}

/**
 * The first non-null field wins, in this order: retired, last event, enrolled. So a retired device
 * shows "Gone since…" even if it has a later event, and a device with no timestamps at all reads
 * "Nothing reported yet".
 */
private fun deviceDetail(device: FilterDeviceStatus, now: Long): String {
    device.retiredAt?.let { return "Gone since ${FilterHistory.stamp(it, now)}" }
    device.lastEventAt?.let { return "Last reported ${FilterHistory.stamp(it, now)}" }
    device.enrolledAt?.let {
        return "Added ${FilterHistory.stamp(it, now)} · nothing reported yet"
    }
    return "Nothing reported yet"
}

/** One lane per enrolled device, or a lane per reporting id while none is loaded. */
private fun dayTracks(
    events: List<FilterStatusEvent>,
    devices: List<FilterDeviceStatus>,
    dayStart: Long,
    now: Long,
): List<DayTrack> {
    // The day is cut off at now, so today's lanes stop at the present moment. For example, if now
    // is two hours after midnight, today spans only those two hours. A day that starts at or after
    // now yields no lanes.
    val end = minOf(now, dayStart + FilterStatusTimeline.DAY_SECONDS)
    if (end <= dayStart) return emptyList()
    // Only events that FilterStatusTimeline ties to the given devices are used for the lanes
    // below.
    val scoped = FilterStatusTimeline.eventsForEnrolledDevices(events, devices)

    // Without any devices, each distinct event device id gets a lane, sorted by id. The label and
    // platform come from that id's first event, and the short id note appears only when there is
    // more than one lane.
    if (devices.isEmpty()) {
        val ids = scoped.map { it.deviceId }.distinct().sorted()
        return ids.mapNotNull { id ->
            val own = scoped.filter { it.deviceId == id }
            val sample = own.firstOrNull() ?: return@mapNotNull null
            DayTrack(
                id = id,
                label = sample.platformLabel,
                platform = sample.platform,
                note = id.take(8).takeIf { ids.size > 1 },
                intervals = FilterStatusTimeline.intervals(own, dayStart, end),
            )
        }
    }

    // Platforms are counted so the short id appears only where it is needed. With two Android
    // devices and one iOS device, both Android lanes get their shortId and the iOS lane gets no
    // note.
    val perPlatform = devices.groupingBy { it.platform }.eachCount()
    // Every listed device gets a lane in the list's order, even when it has no events that day.
    // Its intervals are then whatever FilterStatusTimeline.intervals builds from an empty list.
    return devices.map { device ->
        DayTrack(
            id = device.deviceId,
            label = device.platformLabel,
            platform = device.platform,
            note = device.shortId.takeIf { (perPlatform[device.platform] ?: 0) > 1 },
            intervals = FilterStatusTimeline.intervals(
                scoped.filter { it.deviceId == device.deviceId },
                dayStart,
                end,
            ),
        )
    }
}

/**
 * One day's bars. With a stretch selected only that off stretch keeps its
 * full color — the other off stretches fade.
 */
@Composable
private fun DayBars(
    tracks: List<DayTrack>,
    dayStart: Long,
    title: String,
    selection: OffSelection?,
    onSelectOff: (OffSelection) -> Unit,
) {
    // Each off interval is paired with its track. Only the intervals are used below, for the day's
    // off total.
    val offStretches = tracks.flatMap { track ->
        track.intervals.filterNot { it.isOn }.map { track to it }
    }
    // This tells a day whose lanes have no intervals apart from a day that was on the whole time.
    val anyData = tracks.any { it.intervals.isNotEmpty() }
    // Every lane's off time is added together, so two devices that were off at the same moment
    // count twice.
    val offTotal = offStretches.sumOf { it.second.duration }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Day and its total off time.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(title, color = Paper.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(
                text = when {
                    // Missing data is checked first, so "No data" wins over both other labels. "On
                    // all day" appears only when there are intervals and none of them is off.
                    !anyData -> "No data"
                    offTotal > 0 -> "Off ${FilterHistory.durationText(offTotal)}"
                    else -> "On all day"
                },
                color = if (offTotal > 0) BAR_OFF_COLOR else Paper.soft,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // This small gap, added to the column's spacing, separates the header from the bars.
        Spacer(Modifier.height(2.dp))
        // Tracks are empty for a day that hasn't started, or when there are neither devices nor
        // matching events.
        if (tracks.isEmpty()) {
            Box(Modifier.height(BAR_HEIGHT), contentAlignment = Alignment.CenterStart) {
                Caption("No status reported", Paper.soft, fontSize = 14.sp)
            }
        } else {
            // Labels share a fixed column so every bar starts in the same place.
            val hasNotes = tracks.any { it.note != null }
            // One row per lane: icon, an optional note column, then the bar.
            tracks.forEach { track ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(
                        imageVector = platformIcon(track.platform),
                        contentDescription = track.label,
                        modifier = Modifier.size(BAR_ICON_WIDTH),
                        tint = Paper.soft,
                    )
                    // If any lane in the day has a note, every lane reserves the 58dp column, even
                    // with empty text, so all the bars start at the same x. If no lane has one,
                    // the column is left out.
                    if (hasNotes) {
                        Text(
                            text = track.note.orEmpty(),
                            modifier = Modifier.width(58.dp),
                            color = Paper.soft,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                    // Selection state and the tap callback are passed straight down, and the bar
                    // fades its off stretches itself.
                    DayBar(track, dayStart, selection, onSelectOff)
                }
            }
        }
    }
}

/** One continuous bar across one day. */
@Composable
private fun DayBar(
    track: DayTrack,
    dayStart: Long,
    selection: OffSelection?,
    onSelectOff: (OffSelection) -> Unit,
) {
    // The faint groove fills the whole bar first, so stretches without an interval show as an
    // empty track.
    val groove = Paper.ink.copy(alpha = 0.07f)
    val view = LocalView.current
    Canvas(
        modifier = Modifier.fillMaxWidth()
            .height(BAR_HEIGHT)
            .clip(RoundedCornerShape(50))
            .pointerInput(track, dayStart) {
                // The tap handler restarts only when the track or the day changes.
                detectTapGestures { tap ->
                    val width = size.width.toFloat()
                    // This guards the division below when the bar hasn't been measured yet.
                    if (width <= 0f) return@detectTapGestures
                    // The tap becomes a fraction of the day. For example, a tap at x=75 on a 300px
                    // bar gives 0.25. It triggers haptics and the callback only when offStretch
                    // finds a stretch.
                    offStretch(track, tap.x / width, dayStart)?.let {
                        BHHaptics.play(view, BHHaptics.Feel.Select)
                        onSelectOff(it)
                    }
                }
            },
    ) {
        // This is the groove, drawn across the full canvas. The RoundedCornerShape clip rounds
        // both ends.
        drawRect(color = groove)
        for (interval in track.intervals) {
            // A stretch matches the selection only when both the lane id and the interval are
            // equal, so identical times on another lane aren't highlighted.
            val isSelected = selection?.trackId == track.id && selection.interval == interval
            // Both ends go through dayFraction, so an interval that spills past the day is clipped
            // at the bar's edges.
            val x0 = size.width * dayFraction(interval.start, dayStart)
            val x1 = size.width * dayFraction(interval.end, dayStart)
            // The width is at least 2px, so a stretch of a few seconds still shows and can be seen
            // to tap near.
            drawRect(
                color = if (interval.isOn) BAR_ON_COLOR else BAR_OFF_COLOR,
                topLeft = Offset(x0, 0f),
                size = Size(maxOf(2f, x1 - x0), size.height),
                // With a selection, the unselected off stretches fade.
                alpha = if (selection != null && !interval.isOn && !isSelected) 0.35f else 1f,
            )
        }
    }
}

/**
 * This gives the offset from the day's start as a share of the day, clamped to 0..1. For example,
 * six hours in gives 0.25. A time before the day gives 0, and a time after it gives 1.
 */
private fun dayFraction(at: Long, dayStart: Long): Float =
    ((at - dayStart).toFloat() / FilterStatusTimeline.DAY_SECONDS).coerceIn(0f, 1f)

/** How far a tap fraction sits from an interval, as a fraction of the day. */
private fun tapGap(tap: Float, interval: FilterStatusTimeline.Interval, dayStart: Long): Float {
    // Both ends are clamped, so the gap is measured against the part of the interval that is
    // visible on the bar.
    val start = dayFraction(interval.start, dayStart)
    val end = dayFraction(interval.end, dayStart)
    return when {
        // offStretch calls this only after no off stretch has contained the tap. So the else
        // branch sees tap >= end and the gap is never negative there.
        tap < start -> start - tap
        else -> tap - end // at or past the end
    }
}

/**
 * The off stretch under a tap. An overlapping off stretch wins first;
 * otherwise, to forgive finger imprecision, the nearest off stretch within
 * an hour of the tap.
 */
private fun offStretch(
    track: DayTrack,
    fraction: Float,
    dayStart: Long,
): OffSelection? {
    // Only off stretches can be selected, and a lane with none ignores taps.
    val off = track.intervals.filterNot { it.isOn }
    if (off.isEmpty()) return null
    // The fraction is clamped so the tap can't fall outside the bar.
    val tap = fraction.coerceIn(0f, 1f)
    // A containing stretch is matched as start <= tap < end. The first such stretch in the
    // interval list wins.
    off.firstOrNull { tap >= dayFraction(it.start, dayStart) && tap < dayFraction(it.end, dayStart) }
        ?.let { return OffSelection(track.id, track.label, it) }
    // The slop is one hour expressed as a share of the day, the same unit tapGap returns.
    val slop = 3_600f / FilterStatusTimeline.DAY_SECONDS
    // The nearest off stretch is taken and then rejected if it is more than an hour away. With off
    // 10:00–11:00, a tap at 11:40 selects it, while a tap at 12:30 is 90 minutes away and selects
    // nothing.
    return off.minByOrNull { tapGap(tap, it, dayStart) }
        ?.takeIf { tapGap(tap, it, dayStart) <= slop }
        ?.let { OffSelection(track.id, track.label, it) }
}

/**
 * One readout line per day: always present (so the bars never jump), content
 * only while that day has a selection.
 */
@Composable
private fun OffReadout(pick: OffSelection?) {
    // At alpha 0 the row is invisible but keeps its height, so the bars below don't shift when a
    // selection appears.
    Row(
        modifier = Modifier.fillMaxWidth().alpha(if (pick != null) 1f else 0f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The "Off" and "0m" placeholders give the hidden row real text, so its height matches the
        // row with a selection.
        Text(
            text = pick?.let { "Off ${FilterHistory.rangeText(it.interval.start, it.interval.end)}" }
                ?: "Off",
            color = Paper.soft,
            fontSize = 14.sp,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = pick?.let { FilterHistory.durationText(it.interval.duration) } ?: "0m",
            color = BAR_OFF_COLOR,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The legend explains the two bar colours.
 */
@Composable
private fun BarsKey() {
    // Top alignment keeps the two key entries level if their captions wrap to different heights.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The colours are the same constants the bars draw with.
        KeyDot(BAR_ON_COLOR, "On")
        KeyDot(BAR_OFF_COLOR, "Off")
    }
}

/**
 * One legend entry: a small pill of the colour next to its caption.
 */
@Composable
private fun KeyDot(color: Color, text: String) {
    // The row's children are centred vertically, so the 8dp pill lines up with the caption text.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        // The pill is drawn at 14×8dp with fully rounded ends.
        Box(Modifier.width(14.dp).height(8.dp).background(color, RoundedCornerShape(50)))
        Caption(text, Paper.soft)
    }
}

// ── Debug ───────────────────────────────────────────────────────────────────

@Composable
private fun DebugSection(
    context: Context,
    devices: List<FilterDeviceStatus>,
    events: List<FilterStatusEvent>,
    now: Long,
) {
    // While true, the button shows the "Copied" confirmation instead of its usual label.
    var copied by remember { mutableStateOf(false) }
    // This effect restarts each time copied changes. When it turns true it waits two seconds and
    // sets it back to false, and that change restarts the effect, which then does nothing.
    LaunchedEffect(copied) { if (copied) { delay(2_000); copied = false } }
    SectionCaption("DEBUG")
    // The whole tile is the tap target, without a ripple.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Paper.raised, TILE_SHAPE)
            .noRippleClickable {
                // The dump is built at tap time, from the lists passed in at the last composition.
                copyToClipboard(context, historyDebugDump(devices, events, now))
                copied = true
            }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no content description, since the text beside it already describes the
        // action.
        Icon(Icons.Filled.ContentCopy, null, Modifier.size(18.dp), tint = Paper.soft)
        Text(
            text = if (copied) "Copied — paste into a chat" else "Copy history for debugging",
            color = Paper.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // The caption describes what the copy contains.
    Caption(
        text = "Copies every raw event, device status and reconstructed on/off interval " +
            "for the last week, so you can paste it into a model.",
        color = Paper.soft,
        fontSize = 11.sp,
    )
}

/**
 * If the system service isn't a ClipboardManager, the copy is quietly skipped and the caller still
 * shows "Copied".
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return
    // The plain-text clip replaces whatever was on the clipboard before.
    clipboard.setPrimaryClip(ClipData.newPlainText("Filter history", text))
}

/**
 * Everything the history is built from, as text: each device's own row, the
 * raw events of the last week, and the reconstructed intervals per day.
 * Pure and side-effect-free.
 */
private fun historyDebugDump(
    devices: List<FilterDeviceStatus>,
    events: List<FilterStatusEvent>,
    now: Long,
): String = buildString {
    // The header stamps now relative to itself.
    appendLine("JalleTia filter history (android) — ${FilterHistory.stamp(now, now)}")
    // Names the two rpc sources the history is built from.
    appendLine("Source: rpc filter_device_statuses + rpc filter_status_history")
    appendLine()
    // One line per device with all its raw fields. Null fields print as "null".
    appendLine("DEVICES (${devices.size})")
    for (device in devices) {
        appendLine(
            "- ${device.deviceId} platform=${device.platform} on=${device.isOn} " +
                "signedOut=${device.signedOut} enrolled=${device.enrolledAt} " +
                "lastEvent=${device.lastEventAt} retired=${device.retiredAt}",
        )
    }
    appendLine()
    // The window starts at the beginning of the oldest day shown, six days before today, so it
    // covers the same days as the bars.
    val windowStart = FilterHistory.dayStart(HISTORY_DAYS - 1, now)
    // Events are listed newest first. The header gives both how many fall in the window and how
    // many were loaded in total.
    val windowEvents = events.filter { it.at >= windowStart }.sortedByDescending { it.at }
    appendLine("EVENTS since ${FilterHistory.stamp(windowStart, now)} (${windowEvents.size} of ${events.size})")
    for (event in windowEvents) {
        appendLine(
            "- ${FilterHistory.stamp(event.at, now)} ${event.deviceId} on=${event.isOn} reason=${event.reason}",
        )
    }
    appendLine()
    appendLine("RECONSTRUCTED INTERVALS")
    // Days run from today back to six days ago, the same order as the screen.
    for (back in 0 until HISTORY_DAYS) {
        val dayStart = FilterHistory.dayStart(back, now)
        appendLine("${FilterHistory.dayText(dayStart, now)}:")
        // This is the same dayTracks call the bars use, so the dump lists exactly the lanes that
        // are drawn.
        for (track in dayTracks(events, devices, dayStart, now)) {
            // Each lane shows its label and the first eight characters of its id.
            appendLine("  ${track.label} ${track.id.take(8)}")
            for (interval in track.intervals) {
                // "on " is padded with a space to the width of "off", so the range columns line
                // up.
                appendLine(
                    "    ${if (interval.isOn) "on " else "off"} " +
                        "${FilterHistory.rangeText(interval.start, interval.end)} " +
                        "(${FilterHistory.durationText(interval.duration)})",
                )
            }
        }
        // Coverage and the off total come from FilterStatusTimeline, not from the lanes above, so
        // the dump shows its figures next to the bar data.
        appendLine(
            "  coverage=${FilterHistory.coveragePercentText(
                FilterStatusTimeline.dayCoverage(events, devices, dayStart, now),
            )}% off=${FilterHistory.durationText(
                FilterStatusTimeline.dayOffSeconds(events, devices, dayStart, now),
            )}",
        )
    }
}
