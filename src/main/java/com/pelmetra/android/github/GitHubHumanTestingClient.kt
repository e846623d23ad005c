package com.pelmetra.android.github

import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.data.MediaIntegrity
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.PelmetraConfig
import com.pelmetra.android.model.pelmetraJson
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * GitHub REST client.
 *
 * Storage: nested folders — {pelmetraDir}/{folder}/{id}/testable.json
 * Media: sibling files under same directory
 *
 * Supports both writes (create/update/move/delete/upload) and reads
 * (fetchFolders/fetchPelmetra/fetchTestable + media download).
 */
class GitHubHumanTestingClient(private val config: PelmetraConfig) : OutboxRemote {

    private val apiRoot get() = System.getProperty("pelmetra.github.url", "https://api.github.com")
    private val apiBase get() = "$apiRoot/repos/${config.owner}/${config.repo}/contents"
    private val treesUrl get() = "$apiRoot/repos/${config.owner}/${config.repo}/git/trees/${config.githubBranch}?recursive=1"

    private val cacheLock = Mutex()

    private data class DirCacheEntry(
        val etag: String,
        val items: List<GitHubDirectoryItem>,
    )
    private val dirCache = mutableMapOf<String, DirCacheEntry>()

    private data class FileCacheEntry(
        val etag: String,
        val data: ByteArray,
        val sha: String,
    )
    private val fileCache = mutableMapOf<String, FileCacheEntry>()

    // Parsed pelmetra keyed by blob sha: an unchanged blob skips the
    // content fetch entirely.
    private val testableBySha = mutableMapOf<String, Testable>()
    private val blobCacheDir: File = File(PelmetraEnv.cacheDir, "testable-blobs").also { it.mkdirs() }

    // -- Request economy: one recursive-tree fetch per folder set per sync (conditional GET),
    // -- per-folder fingerprints that skip manifest fetches for unchanged folders.
    private data class FolderIndex(
        val idToFiles: Map<String, List<TreeEntry>>,
        val flatJson: List<Triple<String, String, String>>,  // id, path, sha
        val rawCount: Int,
    )

    // On-disk JSON caches, namespaced by repo coordinates so different repos
    // or branches never share an entry.
    private val keyStem = "${config.owner}_${config.repo}_${config.githubBranch}".replace('/', '_')
    private val treeCacheFile = File(PelmetraEnv.cacheDir, "testable-tree-$keyStem.json")
    private val folderSnapshotsFile = File(PelmetraEnv.cacheDir, "testable-folders-$keyStem.json")

    /**
     * A missing or unreadable cache file gives null, so the first tree fetch is unconditional.
     */
    private var treeCache: TreeCacheEntry? = runCatching {
        if (treeCacheFile.exists()) pelmetraJson.decodeFromString(TreeCacheEntry.serializer(), treeCacheFile.readText()) else null
    }.getOrNull()

    /**
     * A corrupt snapshot file gives an empty map, so every folder is reassembled once.
     */
    private var folderSnapshots: MutableMap<String, FolderSnapshot> = runCatching {
        if (folderSnapshotsFile.exists())
            pelmetraJson.decodeFromString(
                MapSerializer(String.serializer(), FolderSnapshot.serializer()),
                folderSnapshotsFile.readText(),
            ).toMutableMap()
        else mutableMapOf()
    }.getOrDefault(mutableMapOf())

    // Resolved per call so a PAT entered after launch takes effect immediately
    private fun pat(): String = PelmetraCredentials.gitHubPat(config.patKey)

    // -- Rate limit tracking
    private var rateLimitRemaining: Int? = null
    private var rateLimitResetEpochSec: Long? = null

    /**
     * Epoch seconds in UTC, the same unit as the reset value from GitHub.
     */
    internal fun nowEpoch(): Long = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond()

    // Every request goes through here, tagged with its metrics category.
    private suspend fun send(
        request: Request,
        category: GitHubRequestMetrics.Category,
    ): Resp = withContext(Dispatchers.IO) { executeRequest(request, category) }

    internal fun captureRateLimit(remaining: Int?, reset: Long?, limit: Int?) {
        // Null header values keep the previous reading.
        if (remaining != null) rateLimitRemaining = remaining
        if (reset != null) rateLimitResetEpochSec = reset
        // Aggregate rate-limit snapshot only, never any per-request URL.
        GitHubRequestMetrics.recordRateLimit(remaining, limit, reset)
    }

    // Requests are refused while the remaining budget is at or below this, until the reset
    private val rateLimitReserve = 100

    @Throws(GitHubClientError::class)
    private fun ensureWithinBudget() {
        val r = rateLimitRemaining ?: return
        val reset = rateLimitResetEpochSec ?: return
        // The budget is checked against the last headers seen. For example, remaining 100 is
        // refused and 101 is allowed. Once the reset time passes, requests go through even if the
        // counters haven't been refreshed.
        if (r <= rateLimitReserve && nowEpoch() < reset) {
            throw GitHubClientError.RateLimited(reset)
        }
    }

    private fun authRequest(url: String): Request.Builder {
        val token = pat()
        if (token.isEmpty()) throw GitHubClientError.NoPat
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
    }

    private fun mapFailureOrNull(code: Int, body: ByteArray): GitHubClientError? {
        // 200/201 succeed; 304 is a cache-hit success
        if (code == 200 || code == 201 || code == 304) return null
        return when {
            code == 404 -> GitHubClientError.FileNotFound
            code == 403 -> {
                // 403 → secondary rate limit when remaining==0, otherwise permissions denial
                if (rateLimitRemaining == 0) {
                    // Without a known reset time, the wait defaults to 60 seconds from now.
                    GitHubClientError.RateLimited(rateLimitResetEpochSec ?: (nowEpoch() + 60L))
                } else {
                    GitHubClientError.Http(code, "Access denied.")
                }
            }
            code == 401 -> GitHubClientError.Http(code, "Access denied.")
            code == 409 -> GitHubClientError.Conflict
            // This range check has to stay after 404, 403, 401 and 409, which it would otherwise
            // swallow.
            code in 400..499 -> GitHubClientError.Http(code, parseErrorMessage(body))
            code in 500..599 -> GitHubClientError.ServerError
            else -> GitHubClientError.Http(code, null)
        }
    }

    private fun parseErrorMessage(body: ByteArray): String? {
        return try {
            val obj = JSONObject(String(body, Charsets.UTF_8))
            // optString returns "" for a missing key, which maps to null.
            obj.optString("message").takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    // -- Conditional GET of the recursive repo tree; the flag tells whether
    // -- the cached tree was reused.
    @Throws(GitHubClientError::class)
    private suspend fun fetchRepoTreeChecked(): Pair<List<TreeEntry>, Boolean> = cacheLock.withLock {
        ensureWithinBudget()
        val builder = authRequest(treesUrl)
        treeCache?.let { builder.header("If-None-Match", it.etag) }
        val resp = send(builder.get().build(), GitHubRequestMetrics.Category.TREE)

        if (resp.code == 304) {
            treeCache?.let { return@withLock it.entries to true }
        }
        if (resp.code == 404) {
            // Repo, branch, or pelmetra dir doesn't exist yet — a real absence,
            // never cached.
            treeCache = null
            runCatching { treeCacheFile.delete() }
            throw GitHubClientError.FileNotFound
        }
        mapFailureOrNull(resp.code, resp.body)?.let { throw it }

        val decoded = try {
            pelmetraJson.decodeFromString(GitTreeResponse.serializer(), String(resp.body, Charsets.UTF_8))
        } catch (e: Throwable) {
            throw GitHubClientError.Decoding(e)
        }
        // Truncation also drops the cached tree, so the next fetch is unconditional.
        if (decoded.truncated) {
            // A truncated tree is an incomplete listing; fail rather than use it.
            treeCache = null
            runCatching { treeCacheFile.delete() }
            throw GitHubClientError.ServerError
        }

        val entries = decoded.tree.map { TreeEntry(it.path, it.type, it.sha) }
        // The tree is cached only when the response carries an ETag, because a later conditional
        // GET needs one.
        resp.etag?.let { etag ->
            val entry = TreeCacheEntry(etag, entries)
            treeCache = entry
            runCatching { treeCacheFile.writeText(pelmetraJson.encodeToString(TreeCacheEntry.serializer(), entry)) }
        }
        entries to false
    }

    /** Batch-fetch all pelmetra for several folders from a single repo tree. */
    suspend fun fetchFolders(wanted: List<TestableFolder>): Map<TestableFolder, FolderListing> {
        val (entries, _) = fetchRepoTreeChecked()
        val out = mutableMapOf<TestableFolder, FolderListing>()
        var snapshotsChanged = false

        for (folder in wanted) {
            val dirPath = config.dir(folder)
            // The fingerprint covers every blob in the folder, so an equal fingerprint means the
            // cached snapshot is still complete and needs no blob fetch.
            val fingerprint = folderFingerprint(folder, entries)
            // rawCount comes from the current tree even when the snapshot is reused.
            val rawCount = indexFolder(folder, entries).rawCount
            val snap = cacheLock.withLock { folderSnapshots[dirPath] }
            if (snap != null && snap.fingerprint == fingerprint) {
                // Unchanged folder: zero blob fetches — re-attach the fresh tree's media paths
                val reattached = snap.pelmetra.map { t ->
                    t.attachMediaURLs(mediaURLsFor(t.id, folder, entries))
                }
                out[folder] = FolderListing(reattached, rawCount)
                continue
            }
            val listing = assembleFolder(folder, entries)
            cacheLock.withLock { folderSnapshots[dirPath] = FolderSnapshot(fingerprint, listing.items) }
            snapshotsChanged = true
            out[folder] = listing
        }

        // Snapshots go to disk once per batch, and only when some folder was reassembled.
        if (snapshotsChanged) persistFolderSnapshots()
        return out
    }

    suspend fun fetchPelmetra(folder: TestableFolder): List<Testable> =
        fetchFolders(listOf(folder))[folder]?.items ?: emptyList()

    private suspend fun persistFolderSnapshots() = cacheLock.withLock {
        runCatching {
            val serializer = MapSerializer(
                String.serializer(),
                FolderSnapshot.serializer(),
            )
            folderSnapshotsFile.writeText(pelmetraJson.encodeToString(serializer, folderSnapshots))
        }
    }

    private fun indexFolder(folder: TestableFolder, entries: List<TreeEntry>): FolderIndex {
        val prefix = "${config.dir(folder)}/"
        val idToFiles = mutableMapOf<String, MutableList<TreeEntry>>()
        val flat = mutableListOf<Triple<String, String, String>>()  // id, path, sha
        val ids = mutableSetOf<String>()
        for (e in entries) {
            if (e.type != "blob" || !e.path.startsWith(prefix)) continue
            val rest = e.path.substring(prefix.length)
            val slash = rest.indexOf('/')
            // With prefix "dir/", "dir/abc/testable.json" gives id "abc" and name "testable.json".
            // "dir/abc/x/y.png" is skipped, and "dir/abc.json" is read as a flat entry.
            if (slash >= 0) {
                val id = rest.substring(0, slash)
                val name = rest.substring(slash + 1)
                if (!name.contains('/')) {
                    // Deeper paths are not testable storage
                    idToFiles.getOrPut(id) { mutableListOf() }.add(e)
                    ids.add(id)
                }
            } else if (rest.endsWith(".json")) {  // legacy flat listing format
                val id = rest.removeSuffix(".json")
                flat += Triple(id, e.path, e.sha)
                ids.add(id)
            }
        }
        return FolderIndex(idToFiles, flat, ids.size)
    }

    private fun folderFingerprint(folder: TestableFolder, entries: List<TreeEntry>): String {
        val prefix = "${config.dir(folder)}/"
        val slice = entries
            .filter { it.type == "blob" && it.path.startsWith(prefix) }
            .map { "${it.path}\u0000${it.sha}" }
            .sorted()
            .joinToString("\n")
        // Sorting makes the fingerprint independent of tree order, and the NUL separator can't
        // occur in a git path, so "a"+"bc" and "ab"+"c" never merge. Any added, removed or changed
        // blob under the folder, media included, changes the hash.
        return GitBlob.sha1Hex(slice)
    }

    private fun mediaURLsFor(id: String, folder: TestableFolder, entries: List<TreeEntry>): List<String> {
        val base = "${config.dir(folder)}/$id/"
        return entries
            .filter { it.type == "blob" && it.path.startsWith(base) && !it.path.endsWith("/testable.json") }
            .map { it.path }
    }

    private suspend fun assembleFolder(folder: TestableFolder, entries: List<TreeEntry>): FolderListing {
        val idx = indexFolder(folder, entries)
        val pelmetra = mutableListOf<Testable>()

        for ((id, files) in idx.idToFiles) {
            // An id directory without testable.json contributes nothing, not even a placeholder.
            val json = files.firstOrNull { it.path.endsWith("/testable.json") } ?: continue
            try {
                val t = loadTestable(json.path, json.sha)
                val media = files.filter { !it.path.endsWith("/testable.json") }.map { it.path }
                pelmetra.add(t.attachMediaURLs(media))
            } catch (e: Exception) {
                // A failed load adds a placeholder instead of aborting the folder, so one bad file
                // can't hide the rest.
                pelmetra.add(makePlaceholder(id, json.path, e))
            }
        }
        for ((id, path, sha) in idx.flatJson) {
            // When an id exists in both layouts, the nested copy wins and the flat file is never
            // loaded.
            if (pelmetra.any { it.id == id }) continue
            try { pelmetra.add(loadTestable(path, sha)) } catch (e: Exception) { pelmetra.add(makePlaceholder(id, path, e)) }
        }

        // Timestamps compare as strings; the latest updatedAt comes first.
        val sorted = pelmetra.sortedWith(UpdatedAtDescendingComparator())
        // Only assembled folders are stored here; reused snapshots are not.
        cacheLock.withLock { folderResultCache[config.dir(folder)] = sorted }
        return FolderListing(sorted, idx.rawCount)
    }

    private suspend fun loadTestable(path: String, sha: String): Testable {
        // Fast path: same blob sha as seen this process
        cacheLock.withLock { testableBySha[sha]?.let { return it } }
        // Warm path: blob cached on disk from a previous launch
        val blobFile = File(blobCacheDir, "$sha.json")
        if (blobFile.exists()) {
            runCatching { pelmetraJson.decodeFromString(Testable.serializer(), blobFile.readText()) }
                .getOrNull()?.let { t ->
                    cacheLock.withLock { testableBySha[sha] = t }
                    GitHubRequestMetrics.recordBlobCache(true)
                    return t
                }
        }
        GitHubRequestMetrics.recordBlobCache(false)
        // Cold path: fetch from network
        val str = String(fetchFileContent(path).first, Charsets.UTF_8)
        val t = try {
            pelmetraJson.decodeFromString(Testable.serializer(), str)
        } catch (e: Throwable) {
            throw GitHubClientError.Decoding(e)
        }
        cacheLock.withLock { testableBySha[sha] = t }
        runCatching { blobFile.writeText(str) }
        return t
    }

    /** Placeholder for pelmetra that fail to load — keeps the board complete
     *  and the bad file visible instead of silently dropped. */
    private fun makePlaceholder(id: String, path: String, error: Throwable): Testable {
        val reason = when (error) {
            is GitHubClientError.FileNotFound -> "file not found"
            is GitHubClientError.Decoding -> "couldn't parse JSON"
            is GitHubClientError -> error.message ?: "load failed"
            else -> error.message ?: "load failed"
        }
        return Testable(
            id = id,
            description = "⚠️ $id — $reason",
            testInstructions = listOf("Failed to load this testable. Path: $path"),
        )
    }

    // -- Fetch (with conditional GET via ETag) -----------------------------

    private suspend fun fetchFileContent(path: String): Pair<ByteArray, String> = cacheLock.withLock {
        // Every network fetch holds cacheLock for the whole round trip, so requests that touch the
        // caches run one at a time. The kotlinx Mutex is not reentrant, so nothing called while it
        // is held may take it again; loadTestable calls this only outside its own locked blocks.
        ensureWithinBudget()
        val url = "$apiBase/$path?ref=${config.githubBranch}"
        val builder = authRequest(url)
        fileCache[path]?.let { builder.header("If-None-Match", it.etag) }
        val req = builder.get().build()
        val resp = send(req, GitHubRequestMetrics.Category.READ)

        if (resp.code == 304) {
            fileCache[path]?.let { return@withLock it.data to it.sha }
        }
        if (resp.code == 404) {
            // File gone — its cached bytes must not survive it.
            fileCache.remove(path)
            throw GitHubClientError.FileNotFound
        }
        mapFailureOrNull(resp.code, resp.body)?.let { throw it }

        val decoded = try {
            pelmetraJson.decodeFromString(ContentsResponse.serializer(), String(resp.body, Charsets.UTF_8))
        } catch (e: Throwable) {
            throw GitHubClientError.Decoding(e)
        }
        val content = decoded.content ?: throw GitHubClientError.Decoding(IllegalStateException("no content"))
        // Over 1 MB the contents API sends empty content with encoding "none"; the raw media type
        // returns the file's bytes.
        val bytes = if (decoded.encoding == "none") {
            val raw = send(authRequest(url).header("Accept", "application/vnd.github.raw+json").get().build(), GitHubRequestMetrics.Category.READ)
            mapFailureOrNull(raw.code, raw.body)?.let { throw it }
            raw.body
        } else try {
            // The contents API returns base64 wrapped across lines, so line breaks are removed
            // before decoding.
            Base64.getMimeDecoder().decode(content.replace("\n", "").replace("\r", ""))
        } catch (e: Throwable) {
            throw GitHubClientError.Decoding(e)
        }

        // Content is cached only with an ETag; without one, every read refetches.
        resp.etag?.let { fileCache[path] = FileCacheEntry(it, bytes, decoded.sha) }
        bytes to decoded.sha
    }

    private suspend fun fetchDirectory(dirPath: String): List<GitHubDirectoryItem> = cacheLock.withLock {
        ensureWithinBudget()
        val url = "$apiBase/$dirPath?ref=${config.githubBranch}"
        val builder = authRequest(url)
        dirCache[dirPath]?.let { builder.header("If-None-Match", it.etag) }
        val req = builder.get().build()
        val resp = send(req, GitHubRequestMetrics.Category.READ)

        if (resp.code == 304) {
            dirCache[dirPath]?.let { return@withLock it.items }
        }
        if (resp.code == 404) {
            // Deleted folder — a cached listing would keep resurrecting it.
            dirCache.remove(dirPath)
            throw GitHubClientError.FileNotFound
        }
        mapFailureOrNull(resp.code, resp.body)?.let { throw it }

        val list = try {
            pelmetraJson.decodeFromString(ListSerializer(GitHubDirectoryItem.serializer()), String(resp.body, Charsets.UTF_8))
        } catch (e: Throwable) {
            throw GitHubClientError.Decoding(e)
        }
        resp.etag?.let { dirCache[dirPath] = DirCacheEntry(it, list) }
        return@withLock list
    }

    /** Fetch a file as UTF-8 text. */
    suspend fun fetchTextFile(path: String): String {
        val (data, _) = fetchFileContent(path)
        return String(data, Charsets.UTF_8)
    }

    override suspend fun fetchTestable(id: String, folder: TestableFolder): Testable {
        // Nested format
        val nestedPath = "${config.dir(folder)}/$id/testable.json"
        try {
            val (data, _) = fetchFileContent(nestedPath)
            val t = pelmetraJson.decodeFromString(Testable.serializer(), String(data, Charsets.UTF_8))

            val media = try {
                val items = fetchDirectory("${config.dir(folder)}/$id")
                // The contents API marks files as "file", while the tree API uses "blob".
                items.filter { it.type == "file" && !it.path.endsWith("/testable.json") }
                    .map { it.path }
            } catch (_: Throwable) { emptyList() }

            return t.attachMediaURLs(media)
        } catch (_: GitHubClientError.FileNotFound) {
            // Fall through to flat
        }

        // Flat legacy
        val flatPath = "${config.dir(folder)}/$id.json"
        val (data, _) = fetchFileContent(flatPath)
        return pelmetraJson.decodeFromString(Testable.serializer(), String(data, Charsets.UTF_8))
    }

    // -- Write (no conditional headers) ------------------------------------

    override suspend fun testableExists(id: String, folder: TestableFolder): Boolean {
        // Metadata-only — reuses the sync's tree listing.
        val entries = treeCache?.entries ?: fetchRepoTreeChecked().first
        // Either layout counts as existing.
        val nested = "${config.dir(folder)}/$id/testable.json"
        val flat = "${config.dir(folder)}/$id.json"
        return entries.any { it.type == "blob" && (it.path == nested || it.path == flat) }
    }

    /** Existing file's sha from the last tree fetch; "" when unknown (create). */
    private fun existingSha(path: String): String =
        treeCache?.entries?.firstOrNull { it.path == path && it.type == "blob" }?.sha ?: ""

    /**
     * Write raw bytes to a repo path. Success on 200/201 requires the stored
     * blob sha to match the bytes sent; a 422 sha miss is retried at most once
     * with the current sha.
     */
    private suspend fun putRawFile(
        path: String,
        data: ByteArray,
        sha: String,
        recoverFromStaleSha: Boolean = true,
    ) {
        val token = pat()
        if (token.isEmpty()) throw GitHubClientError.NoPat

        val body = JSONObject().apply {
            put("message", "Update $path")
            put("content", Base64.getEncoder().encodeToString(data))
            put("branch", config.githubBranch)
            // GitHub needs the sha only when replacing an existing file, so an empty sha sends
            // none.
            if (sha.isNotEmpty()) put("sha", sha)
        }
        val bodyJson = body.toString()
        val req = Request.Builder()
            .url("$apiBase/$path")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .header("Content-Type", "application/json")
            .put(bodyJson.toRequestBody(null))
            .build()
        val resp = send(req, GitHubRequestMetrics.Category.WRITE)

        when (resp.code) {
            200, 201 -> {
                // GitHub returns the blob sha in the write response: verify the
                // stored bytes are exactly what we meant to store.
                val stored = runCatching {
                    pelmetraJson.decodeFromString(PutResponse.serializer(), String(resp.body, Charsets.UTF_8)).content?.sha
                }.getOrNull()
                // When the response can't be parsed or carries no sha, verification is skipped and
                // the write counts as successful.
                if (stored != null && stored != GitBlob.sha1Hex(data)) {
                    throw GitHubClientError.Http(resp.code, "upload verification failed for $path: stored blob $stored ≠ expected ${GitBlob.sha1Hex(data)}")
                }
                // Path-keyed caches are cleared after a write. Sha-keyed parsed pelmetra and the
                // tree cache stay, since the next conditional tree fetch replaces the tree.
                invalidateCaches()
            }
            401, 403 -> throw GitHubClientError.Http(resp.code, "Access denied.")
            409 -> throw GitHubClientError.Conflict
            422 -> {
                if (!recoverFromStaleSha) {
                    throw GitHubClientError.Http(resp.code, parseErrorMessage(resp.body))
                }
                // The retry passes recoverFromStaleSha = false, so a second 422 throws instead of
                // recursing. If the current sha can't be fetched, "" is sent and the retry is a
                // create with no sha field.
                val realSha = runCatching { fetchFileContent(path).second }.getOrDefault("")
                putRawFile(path, data, realSha, recoverFromStaleSha = false)
            }
            in 400..499 -> throw GitHubClientError.Http(resp.code, parseErrorMessage(resp.body))
            in 500..599 -> throw GitHubClientError.ServerError
            else -> throw GitHubClientError.Http(resp.code, null)
        }
    }

    private suspend fun putFile(path: String, t: Testable, sha: String) {
        val str = pelmetraJson.encodeToString(Testable.serializer(), t)
        putRawFile(path, str.toByteArray(Charsets.UTF_8), sha)
    }

    override suspend fun createTestable(testable: Testable, folder: TestableFolder) {
        val path = "${config.dir(folder)}/${testable.id}/testable.json"
        // The sha from the last tree lets an existing file be overwritten. With no cached entry,
        // "" omits the sha and the write is a create.
        putFile(path, testable, existingSha(path))
    }

    /**
     * Merge-on-conflict write: on a 409 Conflict our testable is layered onto
     * the freshly fetched remote (mergedPreferringProgress) and written once
     * more with a fresh sha. A 422 sha miss never reaches here — putRawFile
     * recovers it itself.
     */
    suspend fun updateTestable(testable: Testable, folder: TestableFolder) {
        val path = "${config.dir(folder)}/${testable.id}/testable.json"
        // If the file can't be read, the write goes out without a sha, as a create.
        val sha = runCatching { fetchFileContent(path).second }.getOrDefault("")
        try {
            putFile(path, testable, sha)
            return
        } catch (_: GitHubClientError.Conflict) {
            // Rebase our stamps onto the current remote, then write at most once
        }
        // The merge input is the current remote. A second conflict on the final write propagates
        // to the caller.
        val remote = fetchTestable(testable.id, folder)
        val merged = testable.mergedPreferringProgress(remote)
        val freshSha = runCatching { fetchFileContent(path).second }.getOrDefault("")
        putFile(path, merged, freshSha)
    }

    private suspend fun deleteFile(path: String, sha: String) {
        val token = pat()
        if (token.isEmpty()) throw GitHubClientError.NoPat

        val body = JSONObject().apply {
            put("message", "Delete $path")
            put("sha", sha)
            put("branch", config.githubBranch)
        }
        val bodyJson = body.toString()
        val req = Request.Builder()
            .url("$apiBase/$path")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .header("Content-Type", "application/json")
            .delete(bodyJson.toRequestBody(null))
            .build()
        val resp = send(req, GitHubRequestMetrics.Category.WRITE)

        when (resp.code) {
            // A 404 means the file is already gone, which is the state a delete wants, so it
            // counts as success.
            200, 404 -> invalidateCaches()
            401, 403 -> throw GitHubClientError.Http(resp.code, "Access denied.")
            409 -> throw GitHubClientError.Conflict
            in 400..499 -> throw GitHubClientError.Http(resp.code, parseErrorMessage(resp.body))
            in 500..599 -> throw GitHubClientError.ServerError
            else -> throw GitHubClientError.Http(resp.code, null)
        }
    }

    override suspend fun moveTestable(id: String, from: TestableFolder, to: TestableFolder) {
        val items = fetchDirectory("${config.dir(from)}/$id")

        for (item in items) {
            if (item.type != "file") continue
            // Each file is written to the destination before its source copy is deleted, so a
            // failure partway leaves a file in both folders rather than in neither. The source
            // delete uses the sha returned by this content fetch.
            val (data, sha) = fetchFileContent(item.path)
            val destPath = "${config.dir(to)}/$id/${item.name}"
            val existing = existingSha(destPath)
            // Write to destination (an existing destination blob needs its sha)
            putRawFile(destPath, data, existing)
            // Delete from source
            deleteFile(item.path, sha)
        }
    }

    override suspend fun moveTestableCleanup(id: String, from: TestableFolder) {
        // Cleanup source folder after move -- delete all files in the source dir
        val items = try { fetchDirectory("${config.dir(from)}/$id") } catch (_: Throwable) { emptyList() }
        for (item in items) {
            if (item.type != "file") continue
            try {
                val (_, sha) = fetchFileContent(item.path)
                deleteFile(item.path, sha)
            } catch (_: Throwable) { /* best effort cleanup */ }
        }
    }

    override suspend fun uploadMedia(data: ByteArray, filename: String, testableId: String, folder: TestableFolder) {
        MediaIntegrity.validationError(data, filename)?.let {
            // Code 0 marks a local validation failure, not an HTTP response.
            throw GitHubClientError.Http(0, "media integrity: $it")
        }
        val path = "${config.dir(folder)}/$testableId/$filename"
        putRawFile(path, data, existingSha(path))
    }

    // -- Media download ------------------------------------------------------

    /** Download a media file from GitHub to local storage. Returns the local file, or null if the fetch fails. */
    suspend fun downloadMedia(path: String): File? {
        val filename = path.substringAfterLast('/')
        val localFile = File(PelmetraEnv.imagesDir, filename)
        // Local files are keyed by filename alone; one that already exists is returned without any
        // network request.
        if (localFile.exists()) return localFile

        return try {
            val (data, _) = fetchFileContent(path)
            localFile.writeBytes(data)
            localFile
        } catch (_: Throwable) {
            null
        }
    }

    // -- Cache invalidation --------------------------------------------------

    private suspend fun invalidateCaches() = cacheLock.withLock {
        dirCache.clear()
        fileCache.clear()
        folderResultCache.clear()
    }

    // Per-folder assembled pelmetra
    private val folderResultCache = mutableMapOf<String, List<Testable>>()

    // -- Internal types -------------------------------------------------------

    internal class Resp(
        val code: Int,
        val body: ByteArray,
        val etag: String?,
        val rateRemaining: Int?,
        val rateReset: Long?,
        val rateLimit: Int?,
    )
}
