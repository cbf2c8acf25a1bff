// A stand-in for the app's sync server, which can't be had: a small in-memory server on okhttp's
// MockWebServer that answers exactly the endpoints of data/ApiService.kt with the JSON its data
// classes name. It keeps accounts with verification and reset codes (printed to stdout, since it
// sends no mail), session tokens, entries and dogs per account (newest modified_at wins), photos
// and storage totals. Run main() to serve it on a port of this machine.
package syncstub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class SyncServerStub {
    private class Account(var password: String) {
        var verified = false
        var verifyCode: String? = null
        var resetCode: String? = null
        // Per kind ("entries", "dogs") and server_id: the item as last accepted, and the photos.
        val items = KINDS.associateWith { HashMap<String, Stored>() }
        val photos = KINDS.associateWith { HashMap<String, ByteArray>() }
    }

    /** An item's JSON as the client sent it, and the server's time of its last change. */
    private class Stored(val json: JsonObject, val changedAt: Long)

    private class Fail(val code: Int, message: String) : Exception(message)

    private val server = MockWebServer()
    private val gson = Gson()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>() // token -> e-mail
    private val lastCodes = HashMap<String, String>()
    private var clock = 0L

    val requestCount: Int get() = server.requestCount

    /** Serves on 127.0.0.1 (port 0 picks a free one) and returns the base URL, with trailing slash. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        // The address itself, since server.url() names the host "localhost", which may resolve to ::1.
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() = server.shutdown()

    /** The last verification or reset code made for this e-mail, as its owner would read it in the mail. */
    @Synchronized
    fun lastCode(email: String): String? = lastCodes[email.trim().lowercase()]

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.pathSegments
        val post = request.method == "POST"
        when {
            post && path == listOf("api", "auth", "change-password") -> changePassword(account(request), json(request))
            post && path.size == 3 && path[0] == "api" && path[1] == "auth" -> auth(path[2], json(request))
            post && path == listOf("api", "sync") -> sync(account(request), json(request))
            path.size == 4 && path[0] == "api" && path[1] == "photos" && path[2] in KINDS ->
                photo(request, account(request), path[2], path[3])
            request.method == "GET" && path == listOf("api", "storage") -> storage(account(request))
            else -> throw Fail(404, "No such endpoint")
        }
    } catch (e: Fail) {
        message(e.message!!, e.code)
    } catch (e: RuntimeException) {
        // Malformed JSON fields (wrong types, missing numbers) end here.
        message("Bad request: ${e.message}", 400)
    }

    private fun auth(action: String, body: JsonObject): MockResponse {
        val email = body.str("email").trim().lowercase()
        if ('@' !in email) throw Fail(400, "A valid e-mail address is needed")
        val account = accounts[email]
        return when (action) {
            "register" -> {
                val password = body.str("password")
                if (password.isEmpty()) throw Fail(400, "A password is needed")
                if (account?.verified == true) throw Fail(409, "This e-mail is already registered")
                // Registering again before verifying starts over with a new password and code.
                accounts[email] = Account(password).apply { verifyCode = newCode(email, "Verification") }
                message("Registered; the verification code has been sent")
            }
            "verify" -> {
                if (account == null) throw Fail(404, "No such account")
                if (account.verified || body.str("code") != account.verifyCode) throw Fail(400, "Wrong code")
                account.verified = true
                account.verifyCode = null
                session(email)
            }
            "login" -> {
                if (account == null || account.password != body.str("password")) throw Fail(401, "Wrong e-mail or password")
                if (!account.verified) throw Fail(401, "The e-mail address is not verified yet")
                session(email)
            }
            "forgot-password" -> {
                // The same answer for unknown addresses, so it tells nobody which are registered.
                if (account != null) account.resetCode = newCode(email, "Reset")
                message("If the address is registered, a reset code has been sent")
            }
            "reset-password" -> {
                val code = account?.resetCode
                if (code == null || body.str("token") != code) throw Fail(400, "Invalid or expired code")
                if (body.str("new_password").isEmpty()) throw Fail(400, "A password is needed")
                account.password = body.str("new_password")
                account.resetCode = null
                message("Password reset")
            }
            else -> throw Fail(404, "No such endpoint")
        }
    }

    private fun changePassword(account: Account, body: JsonObject): MockResponse {
        if (account.password != body.str("old_password")) throw Fail(400, "The current password is wrong")
        if (body.str("new_password").isEmpty()) throw Fail(400, "A password is needed")
        account.password = body.str("new_password")
        return message("Password changed")
    }

    private fun sync(account: Account, body: JsonObject): MockResponse {
        val since = body.get("last_sync_timestamp")?.asLong ?: 0L
        val answer = JsonObject()
        for (kind in KINDS) {
            val items = account.items.getValue(kind)
            val photos = account.photos.getValue(kind)
            for (element in body.getAsJsonArray(kind) ?: JsonArray()) {
                val item = element.asJsonObject
                val id = item.str("server_id")
                if (id.isEmpty()) throw Fail(400, "An item without server_id")
                val stored = items[id]
                if (stored == null || item.get("modified_at").asLong > stored.json.get("modified_at").asLong) {
                    items[id] = Stored(item, now())
                    // A deleted item's photo goes with it.
                    if (item.get("is_deleted")?.asBoolean == true) photos.remove(id)
                }
            }
            answer.add(kind, JsonArray().apply {
                for ((id, stored) in items) if (stored.changedAt > since) {
                    add(stored.json.deepCopy().apply { addProperty("has_photo", id in photos) })
                }
            })
        }
        // Later than every change above, so the next sync asks for exactly what changes after it.
        answer.addProperty("sync_timestamp", now())
        return json(answer)
    }

    private fun photo(request: RecordedRequest, account: Account, kind: String, id: String): MockResponse {
        val photos = account.photos.getValue(kind)
        if (request.method == "GET") {
            val bytes = photos[id] ?: throw Fail(404, "No photo")
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
        val stored = account.items.getValue(kind)[id]
        if (stored == null || stored.json.get("is_deleted")?.asBoolean == true) throw Fail(404, "No such item")
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw Fail(400, "A multipart body is needed")
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                photos[id] = part.body.readByteArray()
                // A new photo is a change that other devices learn of through has_photo.
                account.items.getValue(kind)[id] = Stored(stored.json, now())
                return message("Photo stored")
            }
        }
        throw Fail(400, "The part \"file\" is missing")
    }

    private fun storage(account: Account): MockResponse {
        val all = account.photos.values.flatMap { it.values }
        return json(JsonObject().apply {
            addProperty("total_bytes", all.sumOf { it.size.toLong() })
            addProperty("photo_count", all.size)
        })
    }

    private fun account(request: RecordedRequest): Account {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        return sessions[token]?.let { accounts[it] } ?: throw Fail(401, "Not logged in")
    }

    private fun session(email: String): MockResponse {
        val token = UUID.randomUUID().toString()
        sessions[token] = email
        return json(JsonObject().apply { addProperty("token", token); addProperty("email", email) })
    }

    private fun newCode(email: String, what: String): String =
        "%06d".format(random.nextInt(1_000_000)).also {
            lastCodes[email] = it
            println("[sync stub] $what code for $email: $it")
        }

    /** Server time in epoch millis, strictly increasing so no two changes share a time. */
    private fun now(): Long = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private fun json(request: RecordedRequest): JsonObject =
        runCatching { gson.fromJson(request.body.readUtf8(), JsonObject::class.java) }.getOrNull()
            ?: throw Fail(400, "A JSON body is needed")

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun json(body: JsonObject, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun message(text: String, code: Int = 200) = json(JsonObject().apply { addProperty("message", text) }, code)

    companion object {
        private val KINDS = listOf("entries", "dogs")
    }
}

/** Serves the stand-in on the given port (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    println(SyncServerStub().start(args.firstOrNull()?.toInt() ?: 8080))
    Thread.currentThread().join()
}
