/*
 * Coordinates the testing screens' view of four GitHub-backed folders: every user action is
 * written to a local outbox first, applied optimistically to in-memory lists, then pushed by the
 * drainer and reconciled with a fresh listing fetch. syncAll is the central reload path. It
 * refreshes pending-outbox state, fills empty lists from the disk cache, fetches listings, and
 * passes each one through a filter of recently moved ids and a merge of queued ghost items. Most
 * actions end with the same sequence of refreshPendingState, drainOutbox and syncAll. Network
 * reconnects and foreground resumes re-enter that sequence, after a settle delay or a debounce.
 */
package com.pelmetra.android.vm

import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.data.MediaBlob
import com.pelmetra.android.data.OutboxDrainer
import com.pelmetra.android.data.OutboxStore
import com.pelmetra.android.data.TestableMediaStore
import com.pelmetra.android.data.PelmetraCache
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.github.FolderListing
import com.pelmetra.android.github.GitHubClientError
import com.pelmetra.android.github.GitHubHumanTestingClient
import com.pelmetra.android.model.Iso8601
import com.pelmetra.android.model.OutboxEntry
import com.pelmetra.android.model.OutboxOperation
import com.pelmetra.android.model.ResultEntry
import com.pelmetra.android.model.TestVerdict
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.PelmetraConfig
import com.pelmetra.android.net.NetworkMonitor
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the testing screens: GitHub-backed folder listings (human/agent/queue/done), an
 * offline outbox for verdicts and moves, and an on-disk cache.
 *
 * State is exposed as Kotlin [kotlinx.coroutines.flow.StateFlow]s.
 */
class TestingViewModel(
    val config: PelmetraConfig,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /**
     * Obtained from the companion cache, so view models with the same owner/repo/branch use one
     * client instance.
     */
    private val client: GitHubHumanTestingClient = sharedClient(config)

    // Offline queue, cache, media store, drainer and connectivity monitor (offline capture).
    private val outbox = OutboxStore()
    /**
     * Given to the drainer for queued media, and handed the ids found in DONE after each
     * successful sync.
     */
    private val mediaStore = TestableMediaStore()
    /**
     * drain(force) returns a result whose confirmed count decides whether drainOutbox triggers a
     * reload.
     */
    private val drainer = OutboxDrainer(outbox, client, mediaStore)
    private val cache = PelmetraCache()
    /**
     * Requires PelmetraEnv's application context to be set before construction; with a null
     * context this initializer throws.
     */
    val networkMonitor = NetworkMonitor(PelmetraEnv.appContextOrNull!!)

    /** Verdict items currently shown in the human list (cached or freshly loaded). */
    private val _pelmetra = MutableStateFlow<List<TestableItem>>(emptyList())
    /**
     * Unlike the other folders, the human list holds TestableItem views with a derived verdict
     * rather than raw Testable values.
     */
    val pelmetra: StateFlow<List<TestableItem>> = _pelmetra.asStateFlow()

    private val _agentPelmetra = MutableStateFlow<List<Testable>>(emptyList())
    val agentPelmetra: StateFlow<List<Testable>> = _agentPelmetra.asStateFlow()

    private val _donePelmetra = MutableStateFlow<List<Testable>>(emptyList())
    val donePelmetra: StateFlow<List<Testable>> = _donePelmetra.asStateFlow()

    private val _queuePelmetra = MutableStateFlow<List<Testable>>(emptyList())
    val queuePelmetra: StateFlow<List<Testable>> = _queuePelmetra.asStateFlow()

    /**
     * User-facing text; cleared at the start of each syncAll and set by failed loads or failed
     * local saves.
     */
    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /** Raw, filter-independent item counts per folder (null until loaded). */
    private val _humanRawCount = MutableStateFlow<Int?>(null)
    /**
     * All four counts are reset to null when a fetch fails, so null means unknown rather than
     * zero.
     */
    val humanRawCount: StateFlow<Int?> = _humanRawCount.asStateFlow()
    private val _agentRawCount = MutableStateFlow<Int?>(null)
    val agentRawCount: StateFlow<Int?> = _agentRawCount.asStateFlow()
    private val _doneRawCount = MutableStateFlow<Int?>(null)
    val doneRawCount: StateFlow<Int?> = _doneRawCount.asStateFlow()
    private val _queueRawCount = MutableStateFlow<Int?>(null)
    val queueRawCount: StateFlow<Int?> = _queueRawCount.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Ids currently inside pushVerdict; each is added before the work starts and removed in its
     * finally block.
     */
    private val _committingIds = MutableStateFlow<Set<String>>(emptySet())
    val committingIds: StateFlow<Set<String>> = _committingIds.asStateFlow()

    /**
     * Besides HUMAN, syncAll fetches only this folder, so the selected tab decides which other
     * listing is refreshed.
     */
    private val _currentTab = MutableStateFlow(TestableFolder.HUMAN)
    val currentTab: StateFlow<TestableFolder> = _currentTab.asStateFlow()

    /**
     * Epoch seconds from nowEpoch, set only after a successful fetch.
     */
    private val _lastRefreshedAt = MutableStateFlow<Long?>(null)
    val lastRefreshedAt: StateFlow<Long?> = _lastRefreshedAt.asStateFlow()

    /** Whether the testing context banner is shown. Toggleable by the tester. */
    private val _showBanner = MutableStateFlow(PelmetraEnv.prefs.getBoolean(BANNER_KEY, true))
    val showBanner: StateFlow<Boolean> = _showBanner.asStateFlow()

    /** Item ids with a queued-but-not-yet-confirmed operation ("sending…" ghost rows). */
    private val _pendingUploadIds = MutableStateFlow<Set<String>>(emptySet())
    val pendingUploadIds: StateFlow<Set<String>> = _pendingUploadIds.asStateFlow()

    /** Item ids whose push has been stuck (shown as "needs attention"). */
    private val _stuckUploadIds = MutableStateFlow<Set<String>>(emptySet())

    /** Full pending-operation entries, for merging ghost rows into the tab lists. */
    private var pendingEntries: List<OutboxEntry> = emptyList()

    /** Per-testable recently-recorded audio filename, for instant playback (no download). */
    private var pendingAudioById: Map<String, String> = emptyMap()

    /** Latest fetched verdict baseline, for `hasNewResults`. */
    private var originalVerdicts: Map<String, TestableVerdict> = emptyMap()

    /** Ids moved locally (verdict submitted / acted on in done) that a stale refresh must not
     *  re-add before the change propagates, per source folder. Cleared once a listing confirms
     *  the item left that folder. */
    private val recentlyMovedIds: MutableMap<TestableFolder, MutableSet<String>> = HashMap()

    /**
     * The collectors live on scope, and close() does not cancel them; only the monitor and the
     * reconnect job are stopped.
     */
    init {
        networkMonitor.start()
        scope.launch {
            networkMonitor.becameAvailable.collect {
                // Coming back online: force-drain queued uploads and reconcile shortly after.
                scheduleReconnectReattempt()
            }
        }
        scope.launch {
            // Each status change is handed to OnlineRefreshCollector together with this view
            // model.
            networkMonitor.statusChanged.collect(OnlineRefreshCollector(this@TestingViewModel))
        }
        // The outbox is drained once at construction, independently of loadPelmetra.
        scope.launch { drainOutbox(force = false) }
    }

    /** Stops the network monitor and any pending reconnect reattempt. */
    fun close() {
        networkMonitor.stop()
        reconnectJob?.cancel()
    }

    /**
     * Computed on each read from the current human list; these counts are plain getters, not
     * observable flows.
     */
    val pendingCount: Int get() = _pelmetra.value.count { !it.isCompleted }
    val failedCount: Int get() = _pelmetra.value.count { it.isFailed }
    val completedCount: Int get() = _pelmetra.value.count { it.isCompleted }

    /**
     * Ids missing from the baseline count as Pending, so an unmarked item never counts as a new
     * result. The baseline is reset on each applied human listing, on cache hydration, on local
     * removal and after a batch submit.
     */
    val hasNewResults: Boolean
        get() = _pelmetra.value.any { item ->
            item.verdict != (originalVerdicts[item.stableId] ?: TestableVerdict.Pending)
        }

    /** True when a GitHub PAT is configured (online mode). */
    val isPATConfigured: Boolean
        get() {
            // Only the token's prefix is checked; no request is made. For example "ghp_x" and
            // "github_pat_x" pass, while any other prefix fails.
            val token = PelmetraCredentials.gitHubPat(config.patKey)
            return token.startsWith("ghp_") || token.startsWith("github_pat_")
        }

    /** The signed-in tester's email from prefs, stamped on new uploads. */
    val userEmail: String?
        get() = PelmetraEnv.prefs.getString(config.emailKey, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The flow updates at once, and apply() persists the preference asynchronously.
     */
    fun setShowBanner(value: Boolean) {
        _showBanner.value = value
        PelmetraEnv.prefs.edit().putBoolean(BANNER_KEY, value).apply()
    }

    /** Initial load: drain the outbox and sync the listings. */
    fun loadPelmetra() {
        // These are two independent launches, so drain and sync may run in either order. When the
        // drain confirms anything, it also calls syncAll itself.
        scope.launch { drainOutbox(force = false) }
        scope.launch { syncAll() }
    }

    /** Refresh a specific tab's data, making it the selected tab. */
    fun refreshTab(tab: TestableFolder) {
        // The tab is set before launching, so syncAll reads the new tab when it chooses which
        // folders to fetch.
        _currentTab.value = tab
        scope.launch { syncAll() }
    }

    /** Reload the currently selected tab. */
    fun refreshCurrentTab() {
        // This fetches HUMAN plus the current tab, through the same path as every other reload.
        scope.launch { syncAll() }
    }

    // MARK: - Scene / network reconcile

    private var lastSceneActiveAtMs: Long = 0L

    /** Foreground resume: re-attempt the outbox and reload the data view (debounced ~2s). */
    fun sceneBecameActive() {
        // Debounce example: with the last accepted call at 10000 ms, a call at 11500 returns
        // early, while one at 12000 runs because 2000 is not less than 2000.
        val now = System.currentTimeMillis()
        if (now - lastSceneActiveAtMs < SCENE_DEBOUNCE_MS) return
        // The timestamp advances only on accepted calls, so repeated rejected calls do not extend
        // the window.
        lastSceneActiveAtMs = now
        scope.launch { drainOutbox(force = false) }
        scope.launch { syncAll() }
    }

    private var reconnectJob: Job? = null

    /** Reconnect reconcile after a short settle delay (~5s), then drain + reload. */
    internal fun scheduleReconnectReattempt() {
        // Cancelling the previous job collapses a burst of reconnects into one reattempt, 5 s
        // after the last one.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(RECONNECT_SETTLE_MS)
            // If the device went offline again during the settle delay, nothing is drained or
            // reloaded.
            if (!networkMonitor.isOnline.value) return@launch
            // This is the only call site that passes force = true to the drainer.
            drainOutbox(force = true)
            syncAll()
        }
    }

    private suspend fun drainOutbox(force: Boolean) {
        // Pending state is refreshed whether or not anything was pushed. A reload happens only
        // when at least one entry was confirmed, so callers that also call syncAll afterwards
        // reload twice in that case.
        val result = drainer.drain(force)
        refreshPendingState()
        if (result.confirmed > 0) syncAll()
    }

    private suspend fun refreshPendingState() {
        // Every pending-state set is rebuilt from the full outbox contents on each call, rather
        // than being updated incrementally.
        val entries = outbox.all()
        val now = nowEpoch()
        pendingEntries = entries
        _pendingUploadIds.value = entries.map { it.operation.testableId }.toSet()
        // isStuck is evaluated against epoch seconds taken once for all entries.
        _stuckUploadIds.value = entries.filter { it.isStuck(now) }.map { it.operation.testableId }.toSet()
        // Each entry contributes its first audio filename; when several entries share a testable
        // id, toMap keeps the last one.
        pendingAudioById = entries.mapNotNull { e ->
            e.mediaFilenames.firstOrNull { isAudioName(it) }?.let { e.operation.testableId to it }
        }.toMap()
    }

    /** Read a set of media filenames into uploadable blobs (images + audio). */
    private suspend fun collectMedia(filenames: List<String>): List<MediaBlob> =
        filenames.mapNotNull { f ->
            val img = File(PelmetraEnv.imagesDir, f)
            // The images directory is checked first, so a name present in both directories is read
            // from images. Names found in neither are dropped without error.
            val aud = File(PelmetraEnv.audioDir, f)
            val src = when {
                img.exists() -> img
                aud.exists() -> aud
                else -> null
            }
            // File reads run on the IO dispatcher, so callers on the main dispatcher are not
            // blocked by disk access.
            src?.let { MediaBlob(withContext(Dispatchers.IO) { it.readBytes() }, f) }
        }

    // MARK: - Loading

    @Suppress("ComplexCondition")
    private suspend fun syncAll() {
        // The error is cleared first. Without a PAT the method returns before isRefreshing is set,
        // so no refresh indicator appears.
        _loadError.value = null
        if (!isPATConfigured) {
            _loadError.value = NO_PAT_MESSAGE
            return
        }
        _isRefreshing.value = true
        // Pending state is refreshed before hydration so that ghost items merged into cached lists
        // reflect the current outbox.
        refreshPendingState()
        hydrateFromCacheIfEmpty()
        // For example, with QUEUE selected the request is [HUMAN, QUEUE]; with HUMAN selected it
        // is just [HUMAN].
        val wanted = if (_currentTab.value != TestableFolder.HUMAN) {
            listOf(TestableFolder.HUMAN, _currentTab.value)
        } else {
            listOf(TestableFolder.HUMAN)
        }
        try {
            val listings = client.fetchFolders(wanted)
            // applyListing ignores null, so folders that were not requested keep their previous
            // lists and counts.
            applyListing(listings[TestableFolder.HUMAN], TestableFolder.HUMAN)
            applyListing(listings[TestableFolder.AGENT], TestableFolder.AGENT)
            applyListing(listings[TestableFolder.QUEUE], TestableFolder.QUEUE)
            applyListing(listings[TestableFolder.DONE], TestableFolder.DONE)
            // Hand the ids now in done to the media store.
            listings[TestableFolder.DONE]?.let { mediaStore.collectShipped(it.items.map(Testable::id)) }
            _lastRefreshedAt.value = nowEpoch()
        } catch (error: Exception) {
            // The wording depends on whether any of the four lists has content, not only the
            // current tab.
            val anyCached = _pelmetra.value.isNotEmpty() || _agentPelmetra.value.isNotEmpty() ||
                _donePelmetra.value.isNotEmpty() || _queuePelmetra.value.isNotEmpty()
            _loadError.value = offlineNote(error, anyCached)
            // Counts are cleared while the lists stay, so cached rows remain visible after a
            // failure.
            _humanRawCount.value = null
            _agentRawCount.value = null
            _doneRawCount.value = null
            _queueRawCount.value = null
        } finally {
            // This runs on success and on failure alike, so the refresh indicator is always turned
            // off once a fetch was attempted.
            _isRefreshing.value = false
        }
    }

    /** Stamp pending overlays + persist into cache, bucket by folder. */
    private fun applyListing(listing: FolderListing?, folder: TestableFolder) {
        // A folder absent from the fetched map leaves its state untouched.
        if (listing == null) return
        // Filtering happens before the cache save, so suppressed ids are not persisted either.
        val items = filterRecentlyMoved(listing.items, folder)
        // The cache is overwritten on every applied listing, replacing what was saved for this
        // folder.
        cache.save(items, folder)
        when (folder) {
            TestableFolder.HUMAN -> {
                // The whole human list is rebuilt from the listing without merging pending ghosts,
                // and the verdict baseline is reset to match it. Marks made locally but not yet
                // submitted are therefore replaced by verdicts derived from the listing.
                val mapped = items.map { toTestableItem(it) }
                _pelmetra.value = mapped
                originalVerdicts = mapped.associate { it.stableId to it.verdict }
                _humanRawCount.value = listing.rawCount
            }
            TestableFolder.AGENT -> {
                // For the other folders, queued operations whose destination is this folder are
                // overlaid on the listing.
                _agentPelmetra.value = mergePendingItems(items, folder)
                _agentRawCount.value = listing.rawCount
            }
            TestableFolder.QUEUE -> {
                _queuePelmetra.value = mergePendingItems(items, folder)
                _queueRawCount.value = listing.rawCount
            }
            TestableFolder.DONE -> {
                _donePelmetra.value = mergePendingItems(items, folder)
                _doneRawCount.value = listing.rawCount
            }
        }
    }

    /** Hydrate empty lists from the on-disk cache for offline cold-launch fallback. */
    private fun hydrateFromCacheIfEmpty() {
        // Cached data is used only for lists that are still empty, so a list loaded in this
        // session is never overwritten with older cached items.
        if (_pelmetra.value.isEmpty()) {
            val items = filterRecentlyMoved(cache.load(TestableFolder.HUMAN), TestableFolder.HUMAN)
            if (items.isNotEmpty()) {
                _pelmetra.value = items.map { toTestableItem(it) }
                originalVerdicts = _pelmetra.value.associate { it.stableId to it.verdict }
            }
        }
        // Unlike the human branch, this assigns even when the cache is empty, leaving just the
        // pending ghost items, if any.
        if (_agentPelmetra.value.isEmpty()) {
            _agentPelmetra.value =
                mergePendingItems(filterRecentlyMoved(cache.load(TestableFolder.AGENT), TestableFolder.AGENT), TestableFolder.AGENT)
        }
        if (_queuePelmetra.value.isEmpty()) {
            _queuePelmetra.value =
                mergePendingItems(filterRecentlyMoved(cache.load(TestableFolder.QUEUE), TestableFolder.QUEUE), TestableFolder.QUEUE)
        }
        if (_donePelmetra.value.isEmpty()) {
            _donePelmetra.value =
                mergePendingItems(filterRecentlyMoved(cache.load(TestableFolder.DONE), TestableFolder.DONE), TestableFolder.DONE)
        }
    }

    /** Drop ids recently moved out of [folder]; clear once a listing confirms the item left,
     *  so a stale services snapshot can't re-add it. */
    private fun filterRecentlyMoved(items: List<Testable>, folder: TestableFolder): List<Testable> {
        // With no suppression set recorded for this folder, the listing passes through unchanged.
        val suppress = recentlyMovedIds[folder] ?: return items
        if (suppress.isEmpty()) return items
        val visibleIds = items.map { it.id }.toSet()
        // Ids absent from this listing are treated as confirmed gone and stop being suppressed.
        // Example: suppress {a,b} with listing [a,c] leaves suppress {a} and returns [c]; a later
        // listing [c] empties the set and removes the folder's entry. The set is also pruned when
        // the items come from the cache.
        suppress.retainAll(visibleIds)
        if (suppress.isEmpty()) recentlyMovedIds.remove(folder)
        return items.filter { it.id !in suppress }
    }

    /** Merge queued ghost items into a folder's live listing. */
    private fun mergePendingItems(loaded: List<Testable>, folder: TestableFolder): List<Testable> {
        // LinkedHashMap keeps outbox order, and a later entry for the same id overrides an earlier
        // one.
        val pendingForFolder = LinkedHashMap<String, Testable>()
        for (e in pendingEntries) {
            if (e.operation.destinationFolder != folder) continue
            val t = e.operation.pendingTestable ?: continue
            pendingForFolder[t.id] = t
        }
        if (pendingForFolder.isEmpty()) return loaded
        // Loaded items are replaced in place by their pending versions, and pending-only items are
        // appended. Example: loaded [x,y] with pending {y',z} gives [x,y',z].
        val merged = loaded.map { item -> pendingForFolder[item.id] ?: item }.toMutableList()
        val present = merged.map { it.id }.toSet()
        for ((id, t) in pendingForFolder) if (id !in present) merged.add(t)
        return merged
    }

    /** Distinguish an offline read-fetch from a real GitHub/network failure. */
    private fun offlineNote(error: Throwable, hasCached: Boolean): String {
        // The monitor's current online state selects between the reach-GitHub wording and the
        // offline wording. Each of those then splits on whether cached items exist.
        val online = networkMonitor.isOnline.value
        val desc = describeLoadError(error)
        return if (online) {
            if (hasCached) "Showing cached items — couldn't reach GitHub ($desc)."
            else "Couldn't reach GitHub ($desc)."
        } else {
            if (hasCached) "Offline — showing cached items. New items will upload when you reconnect."
            else "Offline — no cached items for this list yet. New items upload when you reconnect."
        }
    }

    private fun describeLoadError(error: Throwable): String = when (error) {
        is GitHubClientError -> error.message ?: error.toString()
        else -> error.message ?: error.toString()
    }

    /**
     * Epoch seconds; the UTC offset does not change the result.
     */
    private fun nowEpoch(): Long =
        OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond()

    /** Build a [TestableItem] view model from a raw verdict [Testable]. */
    private fun toTestableItem(t: Testable): TestableItem {
        // A test result sets the verdict only if no agent action is later. Ties go to the test
        // result: a test and an agent action at the same time give a verdict, while an agent
        // action after the test gives Pending.
        val latestTestResult = t.results.filterIsInstance<ResultEntry.TestResult>()
            .maxByOrNull { it.at }
        val latestAgentAt = t.results.filterIsInstance<ResultEntry.AgentAction>().maxByOrNull { it.at }?.at

        val verdict: TestableVerdict = if (latestTestResult != null && (latestAgentAt == null || latestAgentAt <= latestTestResult.at)) {
            // A failed result with no notes gets the reason text "Failed".
            if (latestTestResult.result == TestVerdict.PASSED) TestableVerdict.Passed
            else TestableVerdict.Failed(latestTestResult.notes ?: "Failed")
        } else {
            TestableVerdict.Pending
        }

        val audioMediaPath = t.mediaURLs.firstOrNull { isAudioName(it) }
        // This takes the first AgentAction in list order, unlike the maxBy by time used for the
        // verdict above.
        val latestAgentAction = t.results.filterIsInstance<ResultEntry.AgentAction>().firstOrNull()

        // Relative image names are resolved by finding a media URL ending in "/name". References
        // starting with http, in any letter case, and names with no match are dropped.
        val agentImagePaths = t.results.filterIsInstance<ResultEntry.AgentAction>().flatMap { res ->
            res.imageUrls.mapNotNull { ref ->
                if (!ref.lowercase().startsWith("http")) t.mediaURLs.firstOrNull { it.endsWith("/$ref") }
                else null
            }
        }

        // Prefer the just-recorded local file while it is still queued (instant playback).
        val previewFilename = audioMediaPath?.substringAfterLast('/') ?: pendingAudioById[t.id]

        // audioFilename is taken from the listing's audio URL when one exists. The queued local
        // recording is used only when the listing has no audio file.
        return TestableItem(
            stableId = t.id,
            title = t.description,
            subtitle = t.testInstructions.firstOrNull() ?: "",
            icon = config.iconFor(t.id),
            verdict = verdict,
            results = t.results,
            testInstructions = t.testInstructions,
            updatedAt = t.updatedAt,
            imageUrls = latestTestResult?.imageUrls ?: emptyList(),
            reportImageUrls = t.imageUrls,
            reportImagePaths = t.imageUrls.mapNotNull { fn -> t.mediaURLs.firstOrNull { it.endsWith("/$fn") } },
            agentImagePaths = agentImagePaths,
            audioFilename = previewFilename,
            audioUrl = audioMediaPath,
            latestCommitId = latestAgentAction?.commitId,
            email = t.email,
            transcriptionModel = t.transcriptionModel,
            workingOn = t.workingOn,
            preferOpenSource = t.preferOpenSource,
            isPendingUpload = _pendingUploadIds.value.contains(t.id),
            isUploadStuck = _stuckUploadIds.value.contains(t.id),
            currentCommitHash = config.currentCommitHash,
            latestCommitCount = latestAgentAction?.commitCount,
            currentAppCommitCount = config.commitCount,
        )
    }

    /** Convenience for callers holding a raw testable to drill into. */
    fun displayItem(t: Testable): TestableItem = toTestableItem(t)

    /** Download a media asset on demand. */
    suspend fun downloadMedia(path: String): File? = client.downloadMedia(path)

    // MARK: - Queue

    /** Enqueue a create op with attached media, then try to push it. */
    @Suppress("TooGenericExceptionCaught")
    fun addTodoItem(
        testable: Testable,
        mediaFiles: List<MediaBlob> = emptyList(),
        folder: TestableFolder = TestableFolder.AGENT,
    ) {
        // If the local save throws, the error is shown and nothing is added to any list.
        scope.launch {
            val stamped = stampEmail(testable)
            try {
                outbox.enqueue(OutboxOperation.Create(stamped, folder), mediaFiles)
            } catch (error: Exception) {
                _loadError.value = "Couldn't save the recording locally: ${error.message}"
                return@launch
            }
            when (folder) {
                // Only AGENT and QUEUE get an immediate local row; other folders show the item
                // after a later sync.
                TestableFolder.AGENT -> _agentPelmetra.value = _agentPelmetra.value + stamped
                TestableFolder.QUEUE -> _queuePelmetra.value = _queuePelmetra.value + stamped
                else -> Unit
            }
            // Pending state is refreshed so the new item is marked as uploading before the push is
            // attempted.
            refreshPendingState()
            drainOutbox(force = false)
        }
    }

    /**
     * An existing email is kept; otherwise the current userEmail is stamped, and that may be null.
     */
    private fun stampEmail(testable: Testable): Testable =
        if (testable.email == null) testable.withEmail(userEmail) else testable

    // MARK: - Cross-folder actions (enqueue + optimistic local mutate)

    @Suppress("TooGenericExceptionCaught")
    private fun enqueueMove(op: OutboxOperation, source: TestableFolder, mutate: () -> Unit) {
        // The order matters: the enqueue must succeed before the id is suppressed in the source
        // folder, and suppression comes before the local mutation. This keeps any listing fetched
        // afterwards from re-adding the moved row until a listing no longer contains it.
        scope.launch {
            // runCatching catches every failure in this block and shows it. If enqueue throws, no
            // local mutation or suppression happens.
            runCatching {
                outbox.enqueue(op)
                // One set per source folder is created on first use and pruned by
                // filterRecentlyMoved.
                recentlyMovedIds.getOrPut(source) { mutableSetOf() }.add(op.testableId)
                mutate()
                refreshPendingState()
                drainOutbox(force = false)
                // Reload the listings after the push.
                syncAll()
            }.onFailure { _loadError.value = "Couldn't save the change locally: ${it.message}" }
        }
    }

    fun deleteTestable(item: Testable, folder: TestableFolder) {
        // A Cleanup operation removes the item from its folder; locally it disappears from that
        // folder's list.
        enqueueMove(OutboxOperation.Cleanup(item.id, folder), source = folder) {
            removeFromLocalList(item.id, folder)
        }
    }

    fun promoteQueueToAgent(item: Testable) {
        enqueueMove(
            OutboxOperation.Move(item.id, TestableFolder.QUEUE, TestableFolder.AGENT),
            source = TestableFolder.QUEUE,
        ) {
            _queuePelmetra.value = _queuePelmetra.value.filterNot { it.id == item.id }
            // The item is appended to the agent list at once, so it shows there before the push
            // confirms.
            _agentPelmetra.value = _agentPelmetra.value + item
        }
    }

    fun parkAgentToQueue(item: Testable) {
        enqueueMove(
            OutboxOperation.Move(item.id, TestableFolder.AGENT, TestableFolder.QUEUE),
            source = TestableFolder.AGENT,
        ) {
            _agentPelmetra.value = _agentPelmetra.value.filterNot { it.id == item.id }
            _queuePelmetra.value = _queuePelmetra.value + item
        }
    }

    /**
     * The item is removed from the agent list but not added to the human list locally; it appears
     * there after a sync fetches HUMAN.
     */
    fun promoteAgentToHuman(item: Testable) {
        enqueueMove(
            OutboxOperation.Move(item.id, TestableFolder.AGENT, TestableFolder.HUMAN),
            source = TestableFolder.AGENT,
        ) {
            _agentPelmetra.value = _agentPelmetra.value.filterNot { it.id == item.id }
        }
    }

    fun moveDoneToHuman(item: Testable) {
        enqueueMove(
            OutboxOperation.Move(item.id, TestableFolder.DONE, TestableFolder.HUMAN),
            source = TestableFolder.DONE,
        ) {
            _donePelmetra.value = _donePelmetra.value.filterNot { it.id == item.id }
        }
    }

    /** Optimistically move a testable locally and enqueue the matching folder transition. */
    fun moveTestable(item: Testable, from: TestableFolder, to: TestableFolder) {
        // Moving to the same folder is a no-op. Locally the item only leaves its source list, and
        // the destination list fills on a later sync.
        if (from == to) return
        enqueueMove(OutboxOperation.Move(item.id, from, to), source = from) {
            removeFromLocalList(item.id, from)
        }
    }

    fun moveHumanItem(item: TestableItem, to: TestableFolder) {
        // Moving a human item to HUMAN does nothing.
        if (to == TestableFolder.HUMAN) return
        enqueueMove(
            OutboxOperation.Move(item.stableId, TestableFolder.HUMAN, to),
            source = TestableFolder.HUMAN,
        ) { removeFromLocalList(item.stableId, TestableFolder.HUMAN) }
    }

    fun deleteHumanItem(item: TestableItem) {
        enqueueMove(
            OutboxOperation.Cleanup(item.stableId, TestableFolder.HUMAN),
            source = TestableFolder.HUMAN,
        ) { removeFromLocalList(item.stableId, TestableFolder.HUMAN) }
    }

    fun reopenDoneItem(item: Testable, reason: String) {
        // A blank or whitespace-only reason becomes "Re-opened".
        val note = reason.trim().ifEmpty { "Re-opened" }
        // A FAILED result is prepended, so toTestableItem derives Failed from it unless an agent
        // action comes later.
        val updated = item.prependResult(ResultEntry.TestResult(Iso8601.now(), TestVerdict.FAILED, note))
        enqueueMove(
            OutboxOperation.Verdict(updated, TestableFolder.DONE, TestableFolder.AGENT),
            source = TestableFolder.DONE,
        ) {
            _donePelmetra.value = _donePelmetra.value.filterNot { it.id == item.id }
            _agentPelmetra.value = _agentPelmetra.value + updated
        }
    }

    /** Optimistically remove a testable from its visible list. */
    private fun removeFromLocalList(stableId: String, folder: TestableFolder) {
        when (folder) {
            // Removing a human row also rebuilds the verdict baseline, so hasNewResults ignores
            // the removed item.
            TestableFolder.HUMAN ->
                _pelmetra.value = _pelmetra.value.filterNot { it.stableId == stableId }
                    .also { newList -> originalVerdicts = newList.associate { it.stableId to it.verdict } }
            TestableFolder.AGENT -> _agentPelmetra.value = _agentPelmetra.value.filterNot { it.id == stableId }
            TestableFolder.QUEUE -> _queuePelmetra.value = _queuePelmetra.value.filterNot { it.id == stableId }
            TestableFolder.DONE -> _donePelmetra.value = _donePelmetra.value.filterNot { it.id == stableId }
        }
    }

    // MARK: - Verdict submit (append TestResult, push the moved file)

    @Suppress("LongParameterList")
    suspend fun pushVerdict(
        item: TestableItem,
        source: TestableFolder,
        passed: Boolean,
        notes: String,
        imageUrls: List<String>,
    ) {
        // The id stays in committingIds until the finally block, even when an exception
        // propagates.
        _committingIds.value = _committingIds.value + item.stableId
        try {
            val now = Iso8601.now()
            // Any fetch failure falls back to a Testable rebuilt from the fields already on
            // screen.
            val testable = runCatching { client.fetchTestable(item.stableId, source) }.getOrNull()
                ?: Testable(id = item.stableId, description = item.title,
                    testInstructions = item.testInstructions, results = item.results,
                    imageUrls = item.reportImageUrls, updatedAt = item.updatedAt, email = item.email,
                    preferOpenSource = item.preferOpenSource, workingOn = item.workingOn,
                    transcriptionModel = item.transcriptionModel)
            val result = ResultEntry.TestResult(
                now,
                if (passed) TestVerdict.PASSED else TestVerdict.FAILED,
                notes.ifEmpty { null },
                imageUrls,
            )
            val updated = testable.prependResult(result)
            // A pass goes to DONE and a fail to AGENT; a failure submitted from AGENT therefore
            // stays in place.
            val destination = if (passed) TestableFolder.DONE else TestableFolder.AGENT
            // The image entries are treated as local filenames and read from the images or audio
            // directory.
            val blobs = collectMedia(imageUrls)
            outbox.enqueue(
                OutboxOperation.Verdict(updated, source, destination),
                blobs,
            )
            // Suppression and local removal happen only when the item actually changes folder.
            if (destination != source) {
                recentlyMovedIds.getOrPut(source) { mutableSetOf() }.add(item.stableId)
                removeFromLocalList(item.stableId, source)
            }
            refreshPendingState()
            drainOutbox(force = false)
            // The reload runs even if the drain confirmed nothing, so the listing is refetched
            // after every verdict.
            syncAll()
        } finally {
            _committingIds.value = _committingIds.value - item.stableId
        }
    }

    /** Fire-and-forget wrapper; failures are ignored. */
    @Suppress("TooGenericExceptionCaught")
    fun submitVerdictDetached(
        item: TestableItem,
        source: TestableFolder,
        passed: Boolean,
        notes: String,
        imageUrls: List<String>,
    ) {
        scope.launch {
            // runCatching swallows every failure, including a failed enqueue inside pushVerdict.
            runCatching { pushVerdict(item, source, passed, notes, imageUrls) }
        }
    }

    // MARK: - Batch submit (human list)

    @Suppress("LongMethod")
    @Throws(SubmitException::class)
    suspend fun submitToGitHub() {
        // A missing PAT throws, while a submit already in progress returns silently.
        if (!isPATConfigured) throw SubmitException(NO_PAT_SUBMIT_MESSAGE)
        if (_isSubmitting.value) return
        _isSubmitting.value = true
        try {
            val now = Iso8601.now()
            // A snapshot is taken, and one timestamp is shared by every result in this batch.
            val batch = _pelmetra.value.filter { it.isCompleted }
            for (item in batch) {
                val testable = runCatching { client.fetchTestable(item.stableId, TestableFolder.HUMAN) }.getOrNull()
                    ?: Testable(id = item.stableId, description = item.title,
                        testInstructions = item.testInstructions, results = item.results,
                        imageUrls = item.reportImageUrls, updatedAt = item.updatedAt, email = item.email,
                        preferOpenSource = item.preferOpenSource, workingOn = item.workingOn,
                        transcriptionModel = item.transcriptionModel)
                // Notes come from the pending notes, or else from the failure reason.
                val updated = testable.prependResult(
                    ResultEntry.TestResult(
                        now,
                        if (item.isFailed) TestVerdict.FAILED else TestVerdict.PASSED,
                        item.pendingNotes ?: (item.verdict as? TestableVerdict.Failed)?.reason,
                        item.imageUrls,
                    ),
                )
                // Failed items go to AGENT and passed ones to DONE, as in pushVerdict.
                val destination = if (item.isFailed) TestableFolder.AGENT else TestableFolder.DONE
                outbox.enqueue(
                    OutboxOperation.Verdict(updated, TestableFolder.HUMAN, destination),
                    collectMedia(item.imageUrls),
                )
                // Each submitted id is suppressed in HUMAN until a listing confirms that it left.
                recentlyMovedIds.getOrPut(TestableFolder.HUMAN) { mutableSetOf() }.add(item.stableId)
            }
            // Optimistic local removal: submitted items leave the human list immediately. Items
            // marked while the batch ran were not submitted and stay.
            _pelmetra.value = _pelmetra.value.filterNot { item -> batch.any { it.stableId == item.stableId } }
            // If an enqueue threw partway through the loop, the earlier items stay queued while
            // the local list is left as it was. The exception propagates after isSubmitting is
            // reset.
            originalVerdicts = _pelmetra.value.associate { it.stableId to it.verdict }
            refreshPendingState()
            drainOutbox(force = false)
            syncAll()
        } finally {
            _isSubmitting.value = false
        }
    }

    // MARK: - Cross-folder detail metadata

    @Throws(SubmitException::class)
    suspend fun setPreferOpenSource(item: Testable, folder: TestableFolder, enabled: Boolean) {
        if (!isPATConfigured) throw SubmitException(NO_PAT_SUBMIT_MESSAGE)
        // Fetch errors propagate to the caller, and nothing is enqueued in that case.
        val base = client.fetchTestable(item.id, folder)
        outbox.enqueue(OutboxOperation.Update(base.withPreferOpenSource(enabled), folder))
        drainOutbox(force = false)
        // refreshTab also makes folder the selected tab.
        refreshTab(folder)
    }

    // MARK: - Verdict recording (human swipe list)

    fun markPassed(item: TestableItem, notes: String?, imageUrls: List<String>) {
        // Empty imageUrls keep the item's existing images, and empty notes are stored as null.
        updateItem(item.id) {
            it.copy(
                verdict = TestableVerdict.Passed,
                imageUrls = if (imageUrls.isNotEmpty()) imageUrls else it.imageUrls,
                pendingNotes = notes?.ifEmpty { null },
            )
        }
    }

    fun markFailed(item: TestableItem, reason: String, imageUrls: List<String>) {
        // Unlike markPassed, the images are replaced even when the new list is empty.
        updateItem(item.id) {
            it.copy(
                verdict = TestableVerdict.Failed(reason),
                imageUrls = imageUrls,
                pendingNotes = reason.ifEmpty { null },
            )
        }
    }

    fun markIncomplete(item: TestableItem) {
        // Only the verdict is reset; pending notes and images stay on the item.
        updateItem(item.id) { it.copy(verdict = TestableVerdict.Pending) }
    }

    private fun updateItem(localId: String, transform: (TestableItem) -> TestableItem) {
        // Items whose id does not match are kept unchanged, and a new list is assigned on every
        // call.
        _pelmetra.value = _pelmetra.value.map { if (it.id == localId) transform(it) else it }
    }

    /**
     * This reads the set rebuilt by refreshPendingState, so it reflects the outbox only as of the
     * last refresh.
     */
    fun isStuck(id: String): Boolean = _stuckUploadIds.value.contains(id)

    companion object {
        private const val BANNER_KEY = "testing_banner_enabled"
        // This is the minimum gap between accepted sceneBecameActive calls.
        private const val SCENE_DEBOUNCE_MS = 2000L
        // This is the delay before a reconnect drains and reloads.
        private const val RECONNECT_SETTLE_MS = 5000L

        private const val NO_PAT_MESSAGE =
            "No GitHub PAT configured. Open Settings (gear icon) and paste a token."
        private const val NO_PAT_SUBMIT_MESSAGE =
            "No GitHub PAT configured. Set one in Settings → GitHub PAT."

        /**
         * One [GitHubHumanTestingClient] per owner/repo/branch, shared across view-model instances.
         */
        private val sharedClients = HashMap<String, GitHubHumanTestingClient>()

        // The key is owner/repo/branch, for example "o/r/main". Clients are created on first use
        // and never removed.
        private fun sharedClient(config: PelmetraConfig): GitHubHumanTestingClient {
            val key = "${config.owner}/${config.repo}/${config.githubBranch}"
            // Access is synchronized on the map itself, since view models may be constructed from
            // different threads.
            synchronized(sharedClients) {
                return sharedClients.getOrPut(key) { GitHubHumanTestingClient(config) }
            }
        }
    }
}

/** True for a voice-note file name (.m4a, .mp3, .wav). */
fun isAudioName(name: String): Boolean {
    // The match is case-insensitive: "Memo.M4A" counts as audio, while "clip.ogg" does not.
    val lower = name.lowercase()
    return lower.endsWith(".m4a") || lower.endsWith(".mp3") || lower.endsWith(".wav")
}
