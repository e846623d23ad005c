package com.jalletia.android.filter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide state for "Start Recording" sessions. Packets are fed in through
 * [observe]; observers read [captured]; [stop] returns the final list.
 */
object FilterCaptureStore {
    private const val CAP = 500

    /**
     * Guarded by lock, and keeps insertion order so rows with equal firstSeen stay oldest-first
     * after the stable sort.
     */
    private val rows = LinkedHashMap<String, CapturedDomain>()
    private val lock = Any()

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val _captured = MutableStateFlow<List<CapturedDomain>>(emptyList())
    val captured: StateFlow<List<CapturedDomain>> = _captured.asStateFlow()

    /** Count of new domains rejected because the capture cap was reached (a domain
     * rejected twice adds 2). */
    private val _dropped = MutableStateFlow(0)
    val dropped: StateFlow<Int> = _dropped.asStateFlow()

    val isRecording: Boolean get() = _recording.value

    fun start() {
        // Recording flips on last, so observe ignores packets until the rows and counters are
        // reset.
        synchronized(lock) { rows.clear() }
        _captured.value = emptyList()
        _dropped.value = 0
        _recording.value = true
    }

    fun stop(): List<CapturedDomain> {
        _recording.value = false
        return _captured.value
    }

    /**
     * Inspect one IP packet while recording. DNS queries yield their queried domain;
     * anything else is lumped into a bucket labelled by packet type.
     */
    fun observe(packet: ByteArray) {
        // Packets arriving while not recording are dropped without being parsed.
        if (!isRecording) return
        val (label, kind) = classify(packet)
        record(label, kind)
    }

    /**
     * Record one captured entry. Sites are reduced to their registrable domain; new
     * entries beyond the cap only bump [dropped]. The published list is newest-first.
     */
    private fun record(raw: String, kind: CapturedDomain.Kind) {
        val normalized = FilterBlockSet.normalize(raw)
        val key = if (kind == CapturedDomain.Kind.SITE) registrableDomain(normalized) else normalized
        // Names that normalize to nothing are never stored or counted.
        if (key.isEmpty()) return
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val existing = rows[key]
            if (existing != null) {
                rows[key] = existing.copy(count = existing.count + 1, lastSeen = now)
                _captured.value = rows.values.sortedByDescending { it.firstSeen }
                return
            }
            // Known keys were handled above, so once full, repeat hits on stored domains still
            // count.
            if (rows.size >= CAP) {
                _dropped.value = _dropped.value + 1
                return
            }
            rows[key] = CapturedDomain(key, count = 1, firstSeen = now, lastSeen = now, kind = kind)
            _captured.value = rows.values.sortedByDescending { it.firstSeen }
        }
    }

    /** Resolve a packet to a label and kind: a named domain, an always-blocked
     * anti-bypass host, or an unparsed (non-IP / non-DNS) packet. The returned label
     * is the raw query name; normalizing only decides the kind. */
    private fun classify(packet: ByteArray): Pair<String, CapturedDomain.Kind> {
        val name = dnsQuestionName(packet)
            ?: return unparsedLabel(packet) to CapturedDomain.Kind.UNPARSED
        val normalized = FilterBlockSet.normalize(name)
        // The normalized form is used only for this check; record normalizes the raw label again.
        val pinned = FilterBlockSet.matches(normalized, antiBypassSet)
        return name to if (pinned) CapturedDomain.Kind.PERMA_BLOCKED else CapturedDomain.Kind.SITE
    }

    /** Always-blocked hosts the user can't add, normalized to match the captured domain. */
    private val antiBypassSet: Set<String> by lazy {
        (FilterVPNBlocklist.domains + FilterVPNBlocklist.privateRelayHosts)
            .map { FilterBlockSet.normalize(it) }
            .toSet()
    }

    /** A human-readable label for a non-DNS packet, bucketed by IP version nibble. */
    private fun unparsedLabel(packet: ByteArray): String {
        if (packet.isEmpty()) return "empty"
        // A version-4 packet lands here when it is IPv4 but not a decodable DNS query.
        return when ((packet[0].toInt() and 0xF0) shr 4) {
            6 -> "IPv6"
            4 -> "non-DNS"
            else -> "non-IP"
        }
    }

    /** Parse a DNS question name out of a raw IPv4/UDP/DNS packet. Returns null for
     * anything we can't decode (non-IPv4, non-UDP, not port 53, malformed, compressed
     * labels, empty name). */
    private fun dnsQuestionName(packet: ByteArray): String? {
        // 28 bytes is the minimum 20-byte IPv4 header plus the 8-byte UDP header.
        if (packet.size < 28) return null
        val version = (packet[0].toInt() and 0xF0) shr 4
        if (version != 4) return null
        val ihl = (packet[0].toInt() and 0x0F) * 4
        // With ihl 20, at least 40 bytes are needed so the UDP and 12-byte DNS headers are both
        // present.
        if (ihl < 20 || packet.size < ihl + 8 + 12) return null
        val proto = packet[9].toInt() and 0xFF
        if (proto != 17) return null // UDP only
        val udpOff = ihl
        // Destination port is big-endian at UDP header bytes 2-3.
        val dstPort = ((packet[udpOff + 2].toInt() and 0xFF) shl 8) or (packet[udpOff + 3].toInt() and 0xFF)
        if (dstPort != 53) return null
        val dnsOff = udpOff + 8
        // DNS header: 12 bytes. QDCOUNT at bytes 4-5; question name starts at 12.
        val qdcount = ((packet[dnsOff + 4].toInt() and 0xFF) shl 8) or (packet[dnsOff + 5].toInt() and 0xFF)
        if (qdcount < 1) return null
        var i = dnsOff + 12
        val out = StringBuilder()
        // If the packet ends before a zero terminator, the labels read so far are still returned.
        while (i < packet.size) {
            val len = packet[i].toInt() and 0xFF
            if (len == 0) break
            if (len >= 0xC0) return null // compression pointer — not expected in a question
            if (i + 1 + len > packet.size) return null
            if (out.isNotEmpty()) out.append('.')
            // Each byte maps to one char, so non-ASCII bytes come out as Latin-1 characters.
            for (j in i + 1 until i + 1 + len) out.append((packet[j].toInt() and 0xFF).toChar())
            i += 1 + len
        }
        // A root-only name with no labels yields null.
        return out.toString().ifEmpty { null }
    }

    /**
     * Best-effort registrable-domain reduction. Deliberately a heuristic, NOT a full
     * public-suffix-list lookup: a hard-coded set covers a few common multi-label
     * ccTLDs; everything else keeps the last two labels.
     */
    fun registrableDomain(host: String): String {
        // Empty labels are dropped, so a trailing dot does not change the result.
        val labels = host.split('.').filter { it.isNotEmpty() }
        // A single label, or an empty host, is returned unchanged.
        if (labels.size < 2) return host
        // Two-label public suffixes where the registrable domain is three labels.
        val multiLabel = setOf("co.uk", "com.au", "co.jp", "co.nz", "com.br", "co.in")
        val last2 = labels.takeLast(2).joinToString(".")
        // "co.uk" alone stays "co.uk"; the third label is taken only when one exists.
        return if (last2 in multiLabel && labels.size >= 3) labels.takeLast(3).joinToString(".") else last2
    }
}
