// Stand-in for the app's Supabase backend, as far as the app calls it through supabase-kt 2.6.1:
// auth (`/auth/v1`: e-mail sign-up and password sign-in giving a session, the current user, token
// refresh, sign-out) as a plain stand-in that confirms every e-mail at once, and PostgREST
// (`/rest/v1`): the app's tables with the eq/neq/gte/lte/or filters, order, limit, insert, upsert
// (on_conflict, merging the sent columns) and delete, and the RPCs find_user_by_email,
// filter_device_statuses, filter_status_history and delete_account, all worked out from the rows it
// holds in memory. Row visibility as the app's policies need it: a user reads and writes their own
// rows and reads a friend's habits, verification records and filter statuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendStub {
    private class User(val id: String, val email: String, val passwordHash: String, val createdAt: String)
    private class Reply(val status: Int, val body: JsonElement? = null)
    private class Fail(val status: Int, val body: JsonElement) : Exception()

    private var server: HttpServer? = null
    private val users = mutableListOf<User>()
    private val accessTokens = mutableMapOf<String, String>() // token -> user id
    private val refreshTokens = mutableMapOf<String, String>()
    private val tables = mutableMapOf<String, MutableList<JsonObject>>()

    /** Starts on 127.0.0.1 ([port] 0: any free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The rows of [table] as stored (what the app has written). */
    fun rows(table: String): List<JsonObject> = synchronized(this) { tables[table].orEmpty().toList() }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Reply(f.status, f.body)
        } catch (e: Exception) {
            Reply(400, pgError("22000", e.toString()))
        }
        val bytes = reply.body?.toString()?.toByteArray()
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) null else Json.parseToJsonElement(text)
        // Tokens are looked up only in the in-memory map and their exp claim is never checked, so
        // one stays valid until sign-out or account deletion, whereas Supabase rejects an expired
        // access token.
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
        val method = ex.requestMethod
        return when {
            path == "/auth/v1/signup" -> signUp(body!!.jsonObject)
            path == "/auth/v1/token" -> token(query.firstOrNull { it.first == "grant_type" }?.second, body!!.jsonObject)
            path == "/auth/v1/user" -> Reply(200, userJson(signedIn(me)))
            path == "/auth/v1/logout" -> {
                accessTokens.values.removeAll { it == me }
                refreshTokens.values.removeAll { it == me }
                Reply(204)
            }
            path == "/rest/v1/rpc/grade_video_verification" -> signedIn(me).let { GradingStub.grade(body?.jsonObject) }.let { Reply(it.first, it.second) }
            path.startsWith("/rest/v1/rpc/") -> Reply(200, rpc(path.removePrefix("/rest/v1/rpc/"), body?.jsonObject, signedIn(me)))
            path.startsWith("/rest/v1/") -> table(method, path.removePrefix("/rest/v1/"), query, body, me,
                ex.requestHeaders.getFirst("Prefer").orEmpty())
            else -> Reply(404, pgError("PGRST000", "no route $method $path"))
        }
    }

    // ---- auth ----

    private fun signUp(req: JsonObject): Reply {
        val email = req.str("email").orEmpty().lowercase()
        if (users.any { it.email == email }) throw authError(422, "user_already_exists", "User already registered")
        val user = User(UUID.randomUUID().toString(), email, hash(req.str("password").orEmpty()), now())
        users += user
        return Reply(200, session(user))
    }

    private fun token(grant: String?, req: JsonObject): Reply {
        val user = when (grant) {
            "password" -> users.firstOrNull { it.email == req.str("email")?.lowercase() && it.passwordHash == hash(req.str("password").orEmpty()) }
                ?: throw authError(400, "invalid_credentials", "Invalid login credentials")
            "refresh_token" -> refreshTokens.remove(req.str("refresh_token"))?.let { id -> users.first { it.id == id } }
                ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            else -> throw authError(400, "unsupported_grant_type", "Unsupported grant type $grant")
        }
        return Reply(200, session(user))
    }

    private fun session(user: User): JsonObject {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val exp = Instant.now().epochSecond + 3600
        val claims = buildJsonObject { put("sub", user.id); put("email", user.email); put("role", "authenticated"); put("exp", exp) }
        // The token carries alg none and a random third part in place of a signature, whereas
        // Supabase issues signed JWTs.
        val access = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), UUID.randomUUID().toString())
            .joinToString(".") { b64.encodeToString(it.toByteArray()) }
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("expires_at", exp)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.createdAt)
        put("created_at", user.createdAt)
        put("app_metadata", buildJsonObject { put("provider", "email") })
        put("user_metadata", buildJsonObject {})
    }

    private fun signedIn(userId: String?): User =
        users.firstOrNull { it.id == userId } ?: throw Fail(401, buildJsonObject {
            put("code", 401); put("error_code", "no_authorization"); put("msg", "This endpoint requires a valid Bearer token")
        })

    private fun authError(status: Int, code: String, msg: String) =
        Fail(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", msg) })

    // ---- PostgREST tables ----

    private fun table(method: String, name: String, query: List<Pair<String, String>>, body: JsonElement?, me: String?, prefer: String): Reply {
        // Any table name is accepted and created empty on first use, whereas PostgREST answers a
        // request for an unknown table with an error.
        val rows = tables.getOrPut(name) { mutableListOf() }
        val params = query.toMap()
        val filters = query.filter { it.first !in setOf("select", "order", "limit", "offset", "on_conflict", "columns") }
        fun matches(row: JsonObject) = filters.all { (col, cond) -> test(row, col, cond) }
        // Only GET, POST and DELETE are served here; PATCH and other methods get 405, whereas
        // PostgREST handles PATCH as an update.
        return when (method) {
            "GET" -> {
                var found = rows.filter { visible(name, it, me) && matches(it) }
                params["order"]?.split(',')?.reversed()?.forEach { term ->
                    val parts = term.split('.')
                    val cmp = Comparator<JsonObject> { a, b -> compare(a[parts[0]], b[parts[0]], nullsFirst = "nullsfirst" in parts) }
                    found = found.sortedWith(if ("desc" in parts) cmp.reversed() else cmp)
                }
                // Only limit is applied; offset is left out of the filters and otherwise ignored,
                // whereas PostgREST skips that many rows.
                params["limit"]?.let { found = found.take(it.toInt()) }
                val cols = params["select"]?.takeIf { it != "*" }?.split(',')
                Reply(200, JsonArray(found.map { row -> cols?.let { c -> JsonObject(row.filterKeys { it in c }) } ?: row }))
            }
            "POST" -> {
                val columns = params["columns"]?.split(',')
                val sent = (body as? JsonArray ?: JsonArray(listOf(body!!))).map { el ->
                    el.jsonObject.let { o -> JsonObject(o + columns.orEmpty().filter { it !in o }.associateWith { JsonNull }) }
                }
                val upsert = "resolution=merge-duplicates" in prefer
                val keys = (if (upsert) params["on_conflict"] else null)?.split(',') ?: listOf("id")
                val written = sent.map { row ->
                    if (row.str("user_id") != me) throw rlsError(name)
                    // Without merge-duplicates the index stays -1, so a plain insert is always
                    // appended, even when a row with the same id is already stored; PostgreSQL
                    // would refuse a duplicate primary key.
                    val at = if (upsert) rows.indexOfFirst { old -> keys.all { old[it] == row[it] } } else -1
                    if (at >= 0) {
                        if (!writable(name, rows[at], me)) throw rlsError(name)
                        JsonObject(rows[at] + row).also { rows[at] = it }
                    } else {
                        val base = buildJsonObject { put("id", UUID.randomUUID().toString()); put("created_at", now()) }
                        JsonObject(base + row).also { rows += it }
                    }
                }
                if ("return=representation" in prefer) Reply(201, JsonArray(written)) else Reply(201)
            }
            "DELETE" -> {
                val gone = rows.filter { writable(name, it, me) && matches(it) }
                rows.removeAll(gone.toSet())
                if ("return=representation" in prefer) Reply(200, JsonArray(gone)) else Reply(204)
            }
            else -> Reply(405, pgError("PGRST000", "$method not supported on $name"))
        }
    }

    /** One PostgREST condition `op.value` on [col], or `or=(col.op.value,…)`. */
    private fun test(row: JsonObject, col: String, cond: String): Boolean {
        if (col == "or") return cond.removeSurrounding("(", ")").split(',').any {
            test(row, it.substringBefore('.'), it.substringAfter('.'))
        }
        // Operators other than eq, neq, gt, gte, lt and lte fail with 400 here, whereas PostgREST
        // also accepts ones such as in, is and like.
        val op = cond.substringBefore('.')
        if (row.str(col) == null) return false
        val c = compare(row[col], JsonPrimitive(cond.substringAfter('.').removeSurrounding("\"")), nullsFirst = false)
        return when (op) {
            "eq" -> c == 0
            "neq" -> c != 0
            "gt" -> c > 0
            "gte" -> c >= 0
            "lt" -> c < 0
            "lte" -> c <= 0
            else -> throw Fail(400, pgError("PGRST100", "unsupported operator $op"))
        }
    }

    /** Numbers as numbers, timestamps as instants, the rest as text; nulls at one end. */
    private fun compare(a: JsonElement?, b: JsonElement?, nullsFirst: Boolean): Int {
        val x = (a as? JsonPrimitive)?.takeIf { it != JsonNull }?.content
        val y = (b as? JsonPrimitive)?.takeIf { it != JsonNull }?.content
        if (x == null || y == null) return if (x == y) 0 else if ((x == null) == nullsFirst) -1 else 1
        x.toDoubleOrNull()?.let { n -> y.toDoubleOrNull()?.let { return n.compareTo(it) } }
        val tx = runCatching { OffsetDateTime.parse(x).toInstant() }.getOrNull()
        val ty = runCatching { OffsetDateTime.parse(y).toInstant() }.getOrNull()
        return if (tx != null && ty != null) tx.compareTo(ty) else x.compareTo(y)
    }

    private fun friendsOf(me: String?): Set<String> = tables["friends"].orEmpty().mapNotNull {
        when (me) { it.str("user_id") -> it.str("friend_id"); it.str("friend_id") -> it.str("user_id"); else -> null }
    }.toSet()

    /** Own rows; a friendship from either side; a friend's habits and verification records. */
    private fun visible(table: String, row: JsonObject, me: String?): Boolean = me != null && (writable(table, row, me) ||
        (table == "habits" || table == "verification_records") && row.str("user_id") in friendsOf(me))

    private fun writable(table: String, row: JsonObject, me: String?): Boolean =
        me != null && (row.str("user_id") == me || table == "friends" && row.str("friend_id") == me)

    private fun rlsError(table: String) = Fail(403, pgError("42501", "new row violates row-level security policy for table \"$table\""))

    // ---- RPCs ----

    private fun rpc(name: String, args: JsonObject?, me: User): JsonElement = when (name) {
        "find_user_by_email" -> JsonArray(users.filter { it.email == args?.str("lookup_email")?.trim()?.lowercase() }.map {
            buildJsonObject { put("id", it.id); put("username", it.email) }
        })
        "filter_device_statuses" -> buildJsonArray {
            for (d in filterRows("filter_devices", args, me)) {
                val events = filterRows("filter_uptime_events", args, me).filter { it.str("device_id") == d.str("device_id") }
                    .sortedBy { Instant.parse(it.str("client_at").orEmpty()) }
                add(buildJsonObject {
                    put("device_id", d.str("device_id"))
                    put("platform", d.str("platform"))
                    put("is_on", events.lastOrNull()?.let { it.str("kind") != "tunnelStopped" } ?: false)
                    put("signed_out", false)
                    put("last_off_at", events.lastOrNull { it.str("kind") == "tunnelStopped" }?.str("client_at"))
                    put("last_event_at", events.lastOrNull()?.str("client_at"))
                    put("enrolled_at", d.str("created_at"))
                    put("retired_at", d["retired_at"] ?: JsonNull)
                })
            }
        }
        "filter_status_history" -> JsonArray(filterRows("filter_uptime_events", args, me)
            .sortedBy { Instant.parse(it.str("client_at").orEmpty()) }.map {
                buildJsonObject {
                    put("device_id", it.str("device_id"))
                    put("platform", it.str("platform"))
                    put("at", it.str("client_at"))
                    put("is_on", it.str("kind") != "tunnelStopped")
                    put("reason", it["stop_reason"] ?: JsonNull)
                }
            })
        "delete_account" -> {
            // The account and everything it owns go, as the database's cascades would.
            users.remove(me)
            accessTokens.values.removeAll { it == me.id }
            refreshTokens.values.removeAll { it == me.id }
            tables.values.forEach { rows -> rows.removeAll { it.str("user_id") == me.id || it.str("friend_id") == me.id } }
            JsonNull
        }
        else -> throw Fail(404, pgError("PGRST202", "Could not find the function public.$name"))
    }

    /** [table]'s rows of `target_user`, when that is the caller or a friend of theirs. */
    private fun filterRows(table: String, args: JsonObject?, me: User): List<JsonObject> {
        val target = args?.str("target_user")
        if (target != me.id && target !in friendsOf(me.id)) return emptyList()
        return tables[table].orEmpty().filter { it.str("user_id") == target }
    }

    // ---- helpers ----

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it != JsonNull }?.content
    private fun pgError(code: String, message: String) =
        buildJsonObject { put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull) }
    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun now() = Instant.now().toString()
    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}
