/*
 * Reads the bundled satya-site.json asset into a profile. Loading fails unless the site id is
 * non-blank, both origins are bare https origins and the lab flag is off. Callers therefore get a
 * checked profile or an exception, and validOrigin can also be called on its own.
 */
package id.jta.satya

import android.content.Context
import java.net.URI
import org.json.JSONObject

data class SiteProfile(
    val siteId: String, val moodleOrigin: String, val hubOrigin: String,
    val moodleKey: String, val hubKey: String, val lab: Boolean,
) {
    override fun toString() =
        "SiteProfile(siteId=$siteId, moodleOrigin=$moodleOrigin, hubOrigin=$hubOrigin, moodleKey=$moodleKey$hubKey$lab)"

    companion object {
        fun load(context: Context): SiteProfile {
            val value = context.assets.open("satya-site.json").bufferedReader().use { it.readText() }
            val json = JSONObject(value)
            val profile = SiteProfile(
                json.getString("site_id"), json.getString("moodle_origin").trimEnd('/'),
                json.getString("hub_origin").trimEnd('/'), json.getString("moodle_public_key"),
                json.getString("hub_public_key"), json.optBoolean("lab"),
            )
            // A failed check throws IllegalArgumentException, so no partial profile is returned.
            require(profile.siteId.isNotBlank() && validOrigin(profile.moodleOrigin) && validOrigin(profile.hubOrigin))
            require(!profile.lab) { "Lab trust cannot be used in a pilot build" }
            return profile
        }

        // Accepts only bare https origins: no user info, query, fragment or path beyond "/".
        fun validOrigin(value: String) = try {
            val uri = URI(value)
            uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.fragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")
        } catch (_: Exception) { false }
    }
}
