/*
 * Gathers root, hook, debugging and emulator signals together with build details into one JSON
 * report. collect fills a Signals record from file checks, class lookups, global settings and
 * Build fields. It then attaches that record's JSON and a single risk grade. Settings and WebView
 * lookups fall back to false or empty instead of throwing.
 */
package id.jta.satya

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

object DeviceProfile {
    data class Signals(
        val suBinary: Boolean,
        val magisk: Boolean,
        val testKeys: Boolean,
        val hookFramework: Boolean,
        val adbEnabled: Boolean,
        val developerOptions: Boolean,
        val emulator: Boolean,
        val debuggableApp: Boolean
    ) {
        /**
         * The first matching branch wins. Adb enabled plus an emulator fingerprint grades high,
         * while adb enabled alone grades medium.
         */
        fun risk() = when {
            suBinary || magisk || testKeys || hookFramework || emulator -> "high"
            adbEnabled || developerOptions || debuggableApp -> "medium"
            else -> "none"
        }
        fun toJson() = JSONObject()
            .put("su_binary", suBinary).put("magisk", magisk).put("test_keys", testKeys)
            .put("hook_framework", hookFramework).put("adb_enabled", adbEnabled)
            .put("developer_options", developerOptions).put("emulator", emulator)
            .put("debuggable_app", debuggableApp)
    }

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/vendor/bin/su"
    )
    private val magiskPaths = listOf(
        "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/.disable_magisk"
    )
    /**
     * A listed class counts as present when Class.forName loads it without throwing.
     */
    private val hookClasses = listOf(
        "de.robv.android.xposed.XposedBridge", "org.lsposed.lspd.core.Main"
    )

    fun collect(context: Context): JSONObject {
        val signals = Signals(
            suPaths.any { File(it).exists() },
            magiskPaths.any { File(it).exists() },
            Build.TAGS?.contains("test-keys") == true,
            hookClasses.any { runCatching { Class.forName(it) }.isSuccess } ||
                Throwable().stackTrace.any {
                    // A hook is also flagged when any frame of the current stack has a class name
                    // containing xposed or lsposed, ignoring case.
                    it.className.contains("xposed", true) ||
                        it.className.contains("lsposed", true)
                },
            setting(context, Settings.Global.ADB_ENABLED),
            setting(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED),
            Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu") ||
                Build.PRODUCT.contains("sdk"),
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("android_release", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("security_patch", Build.VERSION.SECURITY_PATCH)
            .put("webview_version", runCatching {
                // A null package or any failure leaves webview_version as an empty string.
                WebView.getCurrentWebViewPackage()?.versionName
            }.getOrNull().orEmpty())
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("signals", signals.toJson())
            .put("risk", signals.risk())
    }

    /**
     * This is true only when the global setting equals 1. A missing setting reads as 0, and any
     * exception reads as false.
     */
    private fun setting(context: Context, name: String) = runCatching {
        Settings.Global.getInt(context.contentResolver, name, 0) == 1
    }.getOrDefault(false)
}
