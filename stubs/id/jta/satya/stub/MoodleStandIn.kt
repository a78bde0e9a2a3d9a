// Stand-in for the school's Moodle with SATYA's plugin (/local/satya/...), written from the app's
// callers (PilotClient, MainActivity). Not Moodle: any user name logs in, sessions live in memory,
// and the supervisor's page is one endpoint, POST /local/satya/operator.php
// {"action": approve|hold|resume|release, "session_id": N} or {"action": "policy", "quizid": N, ...}.
package id.jta.satya.stub

import id.jta.satya.SiteProfile
import java.security.PublicKey
import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MoodleStandIn(private val profile: SiteProfile) : StandInServer(profile.moodleOrigin, "moodle-private.pem") {
    class Quiz(var captureEnabled: Boolean = false, var captureInterval: Int = 60, var facePhotoEnabled: Boolean = false, var faceInterval: Int = 120, var noticeRevision: Int = 1)

    class Session(val id: Long, val quizid: Int, val login: String) {
        var generation = 0L
        var nonce = ""
        var deviceKey: PublicKey? = null
        var deviceDer = ""
        var deviceHash = ""
        var state = "PREFLIGHT"
        var pairing = "PENDING"
        var command = "none"
        var commandVersion = 0L
        var appAck = 0L
        var lastSeq = 0L
        var attemptId = 0L
        var admitted = false
        var version = 1L
        var releasedAt = 0L
        val events = JSONArray()
        var evidence = JSONObject()
    }

    /** The server clock's offset from this machine's, in seconds. */
    @Volatile var clockSkewSeconds = 0L
    private val logins = HashMap<String, Pair<String, String>>()
    private val quizzes = HashMap<Int, Quiz>()
    val sessions = LinkedHashMap<Long, Session>()
    private var attempts = 100L

    fun now() = System.currentTimeMillis() / 1000 + clockSkewSeconds

    override fun route(method: String, path: String, query: Map<String, String>, cookie: String?, body: String): Response {
        val login = cookie?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("MoodleSession=") }?.let { logins[it.substringAfter('=')] }
        return when (path) {
            "/login/index.php" -> if (method == "POST") login(form(body)["username"].orEmpty()) else page("<form method=post><input name=username><input name=password type=password><button>Login</button></form>")
            "/local/satya/index.php" -> page(if (login == null) "<a href=/login/index.php>Login</a>" else "SATYA: ${login.first}")
            "/local/satya/api.php" -> json(JSONObject().put("sesskey", (login ?: throw Failure(401, "require_login")).second))
            "/local/satya/pair.php" -> {
                if (login == null) throw Failure(401, "require_login")
                if (query["sesskey"] != login.second) throw Failure(403, "invalid_sesskey")
                pair(login.first, JSONObject(body))
            }
            "/local/satya/time.php" -> json(sign(JSONObject().put("site_id", profile.siteId).put("aud", "satya-device-clock")
                .put("nonce", JSONObject(body).getString("nonce")).put("server_time", now()).put("expires_at", now() + 10)))
            "/local/satya/device.php" -> device(JSONObject(body))
            "/local/satya/operator.php" -> if (method == "POST") operator(JSONObject(body))
                else json(JSONObject().put("sessions", JSONArray(sessions.values.map { view(it) })))
            else -> throw Failure(404, "not_found")
        }
    }

    private fun page(html: String) = Response(200, "<html><body>$html</body></html>", "text/html")

    private fun login(user: String): Response {
        // Only a blank user name is refused and the password field is never read, whereas Moodle
        // checks the password against its authentication plugins.
        if (user.isBlank()) throw Failure(403, "invalid_login")
        val cookie = UUID.randomUUID().toString()
        // Each login keeps its cookie and session key in this map for the life of the server, with
        // no timeout or logout, whereas Moodle ends idle sessions.
        logins[cookie] = user to UUID.randomUUID().toString().take(10)
        return Response(303, "", "text/html", mapOf("Set-Cookie" to "MoodleSession=$cookie; Path=/; Secure; HttpOnly", "Location" to "/local/satya/index.php"))
    }

    private fun pair(user: String, request: JSONObject): Response = when (request.getString("op")) {
        "begin" -> {
            val quizid = request.getInt("quizid")
            // A user's unreleased session for the same quiz is taken over under a new generation.
            val session = sessions.values.lastOrNull { it.login == user && it.quizid == quizid && it.state != "RELEASED" }
                ?: Session(sessions.size + 1L, quizid, user).also { sessions[it.id] = it }
            session.generation++
            session.nonce = UUID.randomUUID().toString()
            session.deviceKey = null
            json(sign(JSONObject().put("site_id", profile.siteId).put("session_id", session.id)
                .put("generation", session.generation).put("nonce", session.nonce).put("server_time", now())))
        }
        "pair" -> {
            val envelope = request.getJSONObject("envelope")
            val claimed = payload(envelope)
            val der = Base64.getDecoder().decode(claimed.getString("public_key"))
            val key = publicKey("EC", der)
            val witness = open(envelope, key, "SHA256withECDSA") ?: throw Failure(403, "bad_signature")
            val session = sessions[witness.getLong("session_id")]?.takeIf { it.login == user } ?: throw Failure(404, "unknown_session")
            if (witness.getString("site_id") != profile.siteId || session.nonce.isEmpty() || witness.getString("nonce") != session.nonce)
                throw Failure(403, "bad_witness")
            session.nonce = ""
            session.deviceKey = key
            session.deviceDer = claimed.getString("public_key")
            session.deviceHash = sha256(der)
            session.pairing = "PENDING"
            session.lastSeq = 0
            json(sign(context(session)))
        }
        else -> throw Failure(400, "unknown_op")
    }

    private fun device(envelope: JSONObject): Response {
        val claimed = payload(envelope)
        val session = sessions[claimed.getLong("session_id")] ?: throw Failure(404, "unknown_session")
        val request = session.deviceKey?.let { open(envelope, it, "SHA256withECDSA") } ?: throw Failure(403, "bad_signature")
        if (request.getString("site_id") != profile.siteId || request.getLong("generation") != session.generation ||
            request.getString("device_hash") != session.deviceHash) throw Failure(409, "binding_mismatch")
        if (request.getLong("seq") <= session.lastSeq) throw Failure(403, "replayed_seq")
        if (abs(request.getLong("issued_at") - now()) > 60) throw Failure(403, "clock_skew")
        session.lastSeq = request.getLong("seq")
        val body = request.getJSONObject("body")
        when (request.getString("op")) {
            "status", "heartbeat" -> Unit
            "activate" -> if (session.pairing == "APPROVED" && session.state == "PREFLIGHT" && body.optBoolean("notice_accepted") &&
                body.optString("notice_revision") == quiz(session).noticeRevision.toString()) {
                session.attemptId = ++attempts
                session.admitted = true
                move(session, "ACTIVE")
            }
            "hold" -> {
                session.events.put(body)
                if (session.state == "ACTIVE") move(session, "HELD")
            }
            "ack" -> {
                val version = body.getLong("command_version")
                if (version > session.appAck && version <= session.commandVersion) {
                    session.appAck = version
                    if (session.command == "resume" && session.state == "HELD") move(session, "ACTIVE")
                }
                if (body.has("evidence_quarantined")) session.evidence = body
            }
            else -> throw Failure(400, "unknown_op")
        }
        return json(sign(context(session).put("request_id", request.getString("request_id")).put("request_seq", session.lastSeq)))
    }

    private fun operator(request: JSONObject): Response {
        if (request.getString("action") == "policy") {
            val quiz = quizzes.getOrPut(request.getInt("quizid")) { Quiz() }
            quiz.captureEnabled = request.optBoolean("capture_enabled", quiz.captureEnabled)
            quiz.captureInterval = request.optInt("capture_interval", quiz.captureInterval)
            quiz.facePhotoEnabled = request.optBoolean("face_photo_enabled", quiz.facePhotoEnabled)
            quiz.faceInterval = request.optInt("face_interval", quiz.faceInterval)
            // The notice the students accept describes the policy, so every change revises it.
            quiz.noticeRevision++
            return json(JSONObject().put("quizid", request.getInt("quizid")).put("notice_revision", quiz.noticeRevision))
        }
        val session = sessions[request.getLong("session_id")] ?: throw Failure(404, "unknown_session")
        when (request.getString("action")) {
            "approve" -> if (session.deviceKey != null) { session.pairing = "APPROVED"; session.version++ } else throw Failure(409, "not_paired")
            "hold" -> { command(session, "hold"); if (session.state == "ACTIVE") move(session, "HELD") }
            "resume" -> if (session.state == "HELD") command(session, "resume") else throw Failure(409, "not_held")
            "release" -> { command(session, "release"); session.releasedAt = now(); move(session, "RELEASED") }
            else -> throw Failure(400, "unknown_action")
        }
        return json(view(session))
    }

    private fun quiz(session: Session) = quizzes.getOrPut(session.quizid) { Quiz() }

    private fun move(session: Session, state: String) {
        session.state = state
        session.version++
    }

    private fun command(session: Session, command: String) {
        session.command = command
        session.commandVersion++
    }

    private fun view(session: Session) = context(session).put("events", session.events).put("evidence", session.evidence)

    private fun context(session: Session): JSONObject {
        val quiz = quiz(session)
        val now = now()
        val context = JSONObject()
            .put("site_id", profile.siteId).put("session_id", session.id).put("generation", session.generation)
            .put("device_hash", session.deviceHash).put("quizid", session.quizid)
            .put("state", session.state).put("pairing", session.pairing).put("gate", session.state == "ACTIVE")
            .put("command", session.command).put("command_version", session.commandVersion).put("app_ack", session.appAck)
            .put("server_time", now).put("valid_until", now + 30)
            .put("notice_revision", quiz.noticeRevision)
            .put("capture_enabled", quiz.captureEnabled).put("capture_interval", quiz.captureInterval)
            .put("face_photo_enabled", quiz.facePhotoEnabled).put("face_interval", quiz.faceInterval)
            .put("attempt_id", session.attemptId).put("admitted", session.admitted)
            .put("projection", sign(JSONObject().put("site_id", profile.siteId).put("session_id", session.id)
                .put("version", session.version).put("state", session.state).put("released_at", session.releasedAt)))
        if (session.pairing == "APPROVED") context.put("hub_grant", sign(JSONObject().put("site_id", profile.siteId)
            .put("session_id", session.id).put("generation", session.generation)
            .put("device_hash", session.deviceHash).put("public_key", session.deviceDer)))
        return context
    }
}
