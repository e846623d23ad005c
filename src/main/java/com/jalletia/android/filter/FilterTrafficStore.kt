/*
 * Keeps a JSON file of traffic summary blocks keyed by their start time in epoch seconds. merge
 * overlays parsed incoming blocks on the stored ones, drops those older than 72 hours and rewrites
 * the file sorted by start. pending and markUploaded read and flag that same file to track
 * uploads. Every public method is synchronized on the instance, so each load-modify-persist
 * sequence finishes before another starts within one store.
 */
package com.jalletia.android.filter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class FilterTrafficStore(context: Context) {
  data class Block(
    val start: Long,
    val distinctDomainCount: Int,
    val totalQueryCount: Long,
    val uploaded: Boolean = false,
  )

  private val file = File(context.filesDir, "filter_traffic_blocks.json")
  private val retentionSeconds = 72L * 60L * 60L

  @Synchronized
  fun merge(json: String) {
    val incoming =
      runCatching {
        val array = JSONArray(json)
        (0 until array.length()).map { index ->
          val item = array.getJSONObject(index)
          Block(
            start = item.getLong("start"),
            distinctDomainCount = item.getInt("distinct_domain_count"),
            totalQueryCount = item.getLong("total_query_count"),
          )
        }
      }.getOrDefault(emptyList())
    // A parse failure anywhere in the input, or an empty array, returns here without pruning or
    // rewriting the file.
    if (incoming.isEmpty()) return

    val byStart = load().associateBy { it.start }.toMutableMap()
    // An incoming block replaces a stored one with the same start outright, so its uploaded flag
    // resets to false and it becomes pending again.
    incoming.forEach { byStart[it.start] = it }
    // With now at 1,000,000 s the cutoff is 1,000,000 − 259,200 = 740,800, so blocks starting
    // earlier are dropped.
    val cutoff = System.currentTimeMillis() / 1000 - retentionSeconds
    val merged =
      byStart.values
        .filter { it.start >= cutoff }
        .sortedBy { it.start }
    persist(merged)
  }

  @Synchronized
  fun pending(): List<Block> =
    load().filterNot { it.uploaded }

  @Synchronized
  fun markUploaded(sent: Collection<Block>) {
    // Matched on the whole block, so one merged with new counts after [sent] was read stays pending.
    val ids = sent.toSet()
    persist(load().map { block ->
      if (block in ids) block.copy(uploaded = true) else block
    })
  }

  private fun load(): List<Block> =
    runCatching {
        val array = JSONArray(file.readText())
        (0 until array.length()).map { index ->
          val item = array.getJSONObject(index)
          Block(
            start = item.getLong("start"),
            distinctDomainCount = item.getInt("distinct_domain_count"),
            totalQueryCount = item.getLong("total_query_count"),
            uploaded = item.optBoolean("uploaded", false),
          )
        }
      }
      .getOrDefault(emptyList())

  private fun persist(blocks: List<Block>) {
    val array = JSONArray()
    blocks.forEach { block ->
      array.put(
        JSONObject().apply {
          put("start", block.start)
          put("distinct_domain_count", block.distinctDomainCount)
          put("total_query_count", block.totalQueryCount)
          put("uploaded", block.uploaded)
        },
      )
    }
    runCatching { file.writeText(array.toString()) }
  }
}
