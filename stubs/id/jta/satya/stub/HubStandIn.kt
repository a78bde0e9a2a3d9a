// Stand-in for SATYA's evidence hub (/v1/...), written from the app's callers (PilotClient,
// MainActivity). Not the hub: projections and records are kept in memory and answered with
// receipts signed by stubs/hub-private.pem.
package id.jta.satya.stub

import id.jta.satya.SiteProfile
import java.util.Base64
import org.json.JSONObject

class HubStandIn(private val profile: SiteProfile) : StandInServer(profile.hubOrigin, "hub-private.pem") {
    class Record(val envelope: String, val payload: JSONObject, val data: ByteArray?)

    private val moodle = publicKey("RSA", pem(profile.moodleKey))
    /** The newest projection payload of each session. */
    val projections = HashMap<Long, JSONObject>()
    val records = LinkedHashMap<String, Record>()

    override fun route(method: String, path: String, query: Map<String, String>, cookie: String?, body: String): Response = when (path) {
        "/v1/projection" -> {
            val projection = open(JSONObject(body), moodle, "SHA256withRSA") ?: throw Failure(403, "unverified_projection")
            if (projection.getString("site_id") != profile.siteId) throw Failure(403, "wrong_site")
            val sid = projection.getLong("session_id")
            if (projection.getLong("version") >= (projections[sid]?.getLong("version") ?: 0)) projections[sid] = projection
            json(sign(JSONObject().put("site_id", profile.siteId).put("session_id", sid).put("version", projection.getLong("version"))))
        }
        "/v1/ingest" -> ingest(JSONObject(body))
        else -> throw Failure(404, "not_found")
    }

    private fun ingest(request: JSONObject): Response {
        val grant = open(request.getJSONObject("grant"), moodle, "SHA256withRSA") ?: throw Failure(403, "upload_denied")
        val device = publicKey("EC", Base64.getDecoder().decode(grant.getString("public_key")))
        val envelope = request.getJSONObject("envelope")
        val record = open(envelope, device, "SHA256withECDSA") ?: throw Failure(403, "upload_denied")
        if (grant.getString("site_id") != profile.siteId || record.getString("site_id") != profile.siteId ||
            record.getLong("session_id") != grant.getLong("session_id") || record.getString("device_hash") != grant.getString("device_hash"))
            throw Failure(403, "upload_denied")
        val data = if (request.has("data")) Base64.getDecoder().decode(request.getString("data")) else null
        if (data != null && sha256(data) != record.optString("sha256")) throw Failure(403, "upload_denied")
        val released = projections[record.getLong("session_id")]
        if (record.getString("kind") != "telemetry" && released?.getString("state") == "RELEASED" &&
            record.getLong("occurred_at") > released.getLong("released_at")) throw Failure(403, "released_capture")
        val id = record.getString("id")
        val known = records[id]
        if (known != null && known.envelope != envelope.getString("payload")) throw Failure(409, "idempotency_conflict")
        if (known == null) records[id] = Record(envelope.getString("payload"), record, data)
        val receipt = JSONObject().put("site_id", profile.siteId).put("session_id", record.getLong("session_id"))
            .put("id", id).put("seq", record.getLong("seq"))
        if (record.has("sha256")) receipt.put("sha256", record.getString("sha256"))
        return json(sign(receipt))
    }
}
