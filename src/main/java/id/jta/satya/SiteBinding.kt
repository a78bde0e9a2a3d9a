package id.jta.satya

// Decides what happens to stored exam state when the site it was bound
// to is compared with the current one.
object SiteBinding {
    enum class Action { KEEP, STAMP, RESET }

    // stored == null means no site has ever been bound. `hasState` tells
    // a fresh install from one whose stored state belongs to an unknown
    // site; only the fresh one may simply be stamped.
    fun decide(stored: String?, hasState: Boolean, current: String): Action =
        when {
            // Any other case falls through to RESET: a different bound site, or held state with no
            // site recorded.
            stored == current -> Action.KEEP
            // nothing bound and nothing held
            stored == null && !hasState -> Action.STAMP
            else -> Action.RESET
        }
}
