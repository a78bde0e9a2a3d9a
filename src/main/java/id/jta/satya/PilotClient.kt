/*
 * Sends JSON requests to the profile's two origins and checks each reply that matters against the
 * profile's signing keys before using it. Every accepted signed reply passes through observe,
 * which stores the server time with a monotonic anchor; now() then stamps later requests with that
 * server-aligned time. pair runs a three-step exchange that yields a grant, and request and upload
 * take its session_id and generation. A 403 from request triggers refreshClock, which can set
 * clockJump until clearClockJump is called.
 */
package id.jta.satya

import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

// Transport is plain HttpURLConnection; consequential responses are verified
// against the profile's signing keys.
class PilotClient(
  val profile: SiteProfile,
  val identity: DeviceIdentity,
  val store: SessionStore,
) {
  /**
   * Zero means no server time has been observed yet, so now() falls back to the wall clock.
   */
  @Volatile private var serverSeconds = 0L
  /**
   * Holds the elapsedRealtime milliseconds at the last observe call.
   */
  @Volatile private var anchor = 0L
  /**
   * Server time minus the local estimate from the last refreshClock; for example, server_time 1300
   * and before 1000 give 300.
   */
  @Volatile var clockDeltaSeconds = 0L
    private set
  /**
   * Stays set once raised: only refreshClock sets it and only clearClockJump resets it.
   */
  @Volatile var clockJump = false
    private set

  // Server time advances from a monotonic anchor, so wall-clock changes cannot
  // move it.
  fun now(): Long =
    if (serverSeconds == 0L) System.currentTimeMillis() / 1000
    else serverSeconds + (SystemClock.elapsedRealtime() - anchor) / 1000

  /**
   * If server_time is missing, the current estimate is kept but re-anchored to now.
   */
  fun observe(payload: JSONObject) {
    serverSeconds = payload.optLong("server_time", now())
    anchor = SystemClock.elapsedRealtime()
  }

  /**
   * Any origin other than the two in the profile fails the require. A non-null body makes the call
   * a JSON POST; otherwise it is a GET.
   */
  fun http(origin: String, path: String, body: JSONObject? = null, cookie: String? = null): JSONObject {
    require(origin == profile.moodleOrigin || origin == profile.hubOrigin)
    val connection = URL(origin + path).openConnection() as HttpURLConnection
    try {
      // A 3xx reply is not followed, so it fails as a non-200 below.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 3_000
      connection.readTimeout = 6_000
      connection.setRequestProperty("Connection", "close")
      if (cookie != null) connection.setRequestProperty("Cookie", cookie)
      if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        val payload = body.toString().toByteArray()
        connection.setFixedLengthStreamingMode(payload.size)
        connection.outputStream.use { it.write(payload) }
      }
      if (connection.responseCode != HttpURLConnection.HTTP_OK) {
        // The reason comes from the error body's "error" field, cut to 80 characters. A null,
        // oversized or non-JSON error body gives http_rejected.
        val code = try { JSONObject(readLimited(connection.errorStream, 4_096)).optString("error", "http_rejected").take(80) } catch (_: Exception) { "http_rejected" }
        // A Retry-After value that is not an integer becomes 0.
        throw HttpFailure(connection.responseCode, code, connection.getHeaderField("Retry-After")?.toIntOrNull() ?: 0)
      }
      // Success bodies over 256 KiB fail in readLimited.
      return JSONObject(readLimited(connection.inputStream, 256 * 1024))
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Asks for at most limit + 1 bytes, so one extra byte shows overflow. With limit 4096, a 4097th
   * byte fails the require and the read stops there.
   */
  private fun readLimited(input: InputStream?, limit: Int): String {
    require(input != null)
    return input.use { stream ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(4096)
      while (true) {
        val read = stream.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
        if (read < 0) break
        output.write(buffer, 0, read)
        require(output.size() <= limit)
      }
      output.toString("UTF-8")
    }
  }

  // Signed clock transaction: the nonce binds the reply to this request, and a
  // delta beyond two minutes sets the clock-jump flag.
  fun refreshClock() {
    val nonce = UUID.randomUUID().toString()
    val requested = SystemClock.elapsedRealtime()
    // before is taken ahead of the request, so network delay counts toward the delta.
    val before = now()
    val clock = DeviceIdentity.verify(
      http(profile.moodleOrigin, "/local/satya/time.php", JSONObject().put("nonce", nonce)),
      profile.moodleKey,
    )
    // The reply must be short-lived and must arrive within 12 seconds.
    require(clock.getString("site_id") == profile.siteId
      && clock.getString("aud") == "satya-device-clock"
      && clock.getString("nonce") == nonce
      && clock.getLong("expires_at") - clock.getLong("server_time") in 1L..15L
      && SystemClock.elapsedRealtime() - requested <= 12_000)
    clockDeltaSeconds = clock.getLong("server_time") - before
    // Only a difference above 120 seconds counts, so exactly 120 does not set the flag.
    if (kotlin.math.abs(clockDeltaSeconds) > 120) clockJump = true
    // Runs only after every check, so an unverified time never moves now().
    observe(clock)
  }

  fun clearClockJump() {
    clockJump = false
  }

  /**
   * Fetches a sesskey, then sends "begin" and "pair" to pair.php. Each call carries the cookie,
   * and both pair.php calls carry the sesskey in the query.
   */
  fun pair(quiz: Int, cookie: String, device: JSONObject? = null): JSONObject {
    val sesskey = http(profile.moodleOrigin, "/local/satya/api.php", cookie = cookie).getString("sesskey")
    val begin = DeviceIdentity.verify(
      http(profile.moodleOrigin, "/local/satya/pair.php?sesskey=$sesskey", JSONObject().put("op", "begin").put("quizid", quiz), cookie),
      profile.moodleKey,
    )
    require(begin.getString("site_id") == profile.siteId)
    // Aligns now() before issued_at is stamped into the witness.
    observe(begin)
    val witness = JSONObject()
      .put("site_id", profile.siteId)
      .put("session_id", begin.getLong("session_id"))
      .put("issued_at", now())
      .put("nonce", begin.getString("nonce"))
      .put("public_key", identity.publicDer)
    if (device != null) witness.put("device", device)
    val grant = DeviceIdentity.verify(
      http(profile.moodleOrigin, "/local/satya/pair.php?sesskey=$sesskey",
        JSONObject().put("op", "pair").put("envelope", identity.envelope(witness)), cookie),
      profile.moodleKey,
    )
    // The grant must match begin's session_id and generation and this device's fingerprint.
    validateBinding(grant, begin.getLong("session_id"), begin.getLong("generation"))
    observe(grant)
    return grant
  }

  /**
   * Calls on one client run one at a time, so each takes its sequence and gets its reply in turn.
   */
  @Synchronized
  fun request(c: JSONObject, op: String, body: JSONObject = JSONObject()): JSONObject {
    val requestId = UUID.randomUUID().toString()
    // The counter key is per session_id.
    val sequence = store.counter("control:${c.getLong("session_id")}")
    val request = JSONObject()
      .put("site_id", profile.siteId)
      .put("session_id", c.getLong("session_id"))
      .put("generation", c.getLong("generation"))
      .put("device_hash", identity.fingerprint)
      .put("issued_at", now())
      .put("request_id", requestId)
      .put("seq", sequence)
      .put("op", op)
      .put("body", body)
    val result = try {
      http(profile.moodleOrigin, "/local/satya/device.php", identity.envelope(request))
    } catch (failure: Exception) {
      // On a 403, try to resynchronize the clock before rethrowing.
      if (failure is HttpFailure && failure.status == HttpURLConnection.HTTP_FORBIDDEN)
        // Failures while refreshing are dropped, so the caller sees the original failure.
        try { refreshClock() } catch (_: Exception) {}
      throw failure
    }
    val verified = DeviceIdentity.verify(result, profile.moodleKey)
    validateBinding(verified, c.getLong("session_id"), c.getLong("generation"))
    // The reply must echo this call's request_id and seq.
    require(verified.getString("request_id") == requestId && verified.getLong("request_seq") == sequence)
    // A reply valid for 0 seconds or more than 45 seconds is rejected.
    require(verified.getLong("valid_until") - verified.getLong("server_time") in 1L..45L)
    observe(verified)
    return verified
  }

  /**
   * Fails with IllegalArgumentException unless all four binding fields match.
   */
  private fun validateBinding(value: JSONObject, sid: Long, generation: Long) {
    require(value.getString("site_id") == profile.siteId
      && value.getLong("session_id") == sid
      && value.getLong("generation") == generation
      && value.getString("device_hash") == identity.fingerprint)
  }

  // The hub's signed acknowledgment must match the Moodle-signed envelope it
  // projected.
  fun project(envelope: JSONObject) {
    // The hub call happens before the local envelope is checked with moodleKey.
    val verification = DeviceIdentity.verify(http(profile.hubOrigin, "/v1/projection", envelope), profile.hubKey)
    val local = DeviceIdentity.verify(envelope, profile.moodleKey)
    require(verification.getString("site_id") == profile.siteId
      && verification.getLong("session_id") == local.getLong("session_id")
      && verification.getLong("version") == local.getLong("version"))
  }

  fun upload(row: JSONObject, grant: JSONObject, data: String?): JSONObject {
    val body = JSONObject().put("grant", grant).put("envelope", row.getJSONObject("envelope"))
    if (data != null) body.put("data", data)
    val receipt = DeviceIdentity.verify(http(profile.hubOrigin, "/v1/ingest", body), profile.hubKey)
    // The row's envelope payload is URL-safe Base64 JSON; its sha256 must equal the receipt's.
    val envelope = Base64.decode(row.getJSONObject("envelope").getString("payload"), Base64.URL_SAFE)
    val signed = JSONObject(String(envelope))
    require(receipt.getString("site_id") == profile.siteId
      && receipt.getLong("session_id") == row.getLong("session_id")
      && receipt.getString("id") == row.getString("id")
      && receipt.getLong("seq") == row.getLong("seq")
      && receipt.optString("sha256") == signed.optString("sha256"))
    return receipt
  }
}
