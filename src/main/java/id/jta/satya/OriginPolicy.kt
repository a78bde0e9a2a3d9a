/*
 * Judges URLs against one fixed origin string, with sameOrigin as the first gate of every public
 * check. navigation always admits two entry pages and admits the quiz pages only while active.
 * resource lets sub-requests also reach static and AJAX paths, and capture matches only one quiz
 * attempt page. A URL that fails to parse yields false.
 */
package id.jta.satya

import java.net.URI

class OriginPolicy(private val origin: String) {
    // Same scheme, host and port as the origin, no user info and no suspicious path segments or encodings.
    fun sameOrigin(url: String): Boolean = try {
        val base = URI(origin)
        val candidate = URI(url)
        // Hosts compare without regard to case, and ports go through port(), so an absent port
        // equals an explicit 443.
        base.scheme == candidate.scheme && base.host.equals(candidate.host, true) &&
                port(base) == port(candidate) && candidate.rawUserInfo == null &&
                candidate.rawPath != null &&
                listOf("%00", "%25").none { candidate.rawPath.contains(it, true) } &&
                candidate.path.split('/').none { it == ".." || it == "." } &&
                !candidate.path.contains('\\')
    } catch (_: Exception) {
        false
    }

    fun navigation(url: String, active: Boolean): Boolean {
        if (!sameOrigin(url)) return false
        // Cannot throw here, since sameOrigin has already parsed the same string.
        val path = URI(url).path
        return path in setOf("/login/index.php", "/local/satya/index.php") ||
                (active && path in setOf("/mod/quiz/view.php","/mod/quiz/startattempt.php","/mod/quiz/attempt.php","/mod/quiz/summary.php","/mod/quiz/processattempt.php","/mod/quiz/review.php","/mod/quiz/reviewquestion.php"))
    }

    // Sub-resources on the allowlist pass directly; anything else must be an allowed navigation.
    fun resource(url: String, mainFrame: Boolean, active: Boolean): Boolean {
        if (!sameOrigin(url)) return false
        // Top-level loads get no wider access than a normal navigation.
        if (mainFrame) return navigation(url, active)
        val path = URI(url).path
        return path.startsWith("/pluginfile.php/") || path == "/r.php/api/rest/v2/user/current/preferences/quiz_timerhidden" ||
                path in setOf("/lib/ajax/service.php","/lib/ajax/service-nologin.php","/pluginfile.php","/question/toggleflag.php","/mod/quiz/autosave.ajax.php") ||
                path.startsWith("/theme/") || path.startsWith("/lib/") || path.startsWith("/mod/quiz/amd/") ||
                navigation(url, active)
    }

    fun capture(url: String, attempt: Long): Boolean = try {
        // The raw attempt value must equal the positive id exactly: "012" fails against 12.
        sameOrigin(url) && URI(url).path == "/mod/quiz/attempt.php" && query(URI(url).rawQuery, "attempt") == attempt.toString() && attempt > 0
    } catch (_: Exception) {
        false
    }

    private fun port(u: URI) = if (u.port < 0) 443 else u.port
    /**
     * Returns the undecoded text after the first '=' of the first pair whose key matches, or null
     * without a query; "cmid=5&attempt=12" with "attempt" gives "12".
     */
    private fun query(q: String?, key: String) = q?.split('&')?.firstOrNull { it.substringBefore('=') == key }?.substringAfter('=')
}
