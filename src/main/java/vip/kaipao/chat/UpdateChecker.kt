/*
 * Compares a remote version JSON with the build's versionCode, offers a newer version in a dialog,
 * downloads the APK into the cache directory and hands it to the system installer. Control runs
 * maybeCheck or checkNow, then requestMeta (async), then showDialog on the UI thread, then
 * download (async), then installApk. One volatile busy flag keeps a single chain active and is
 * cleared on every exit path. Shared preferences hold the last check time and the path of an APK
 * waiting for install permission, which the next check resumes instead of fetching metadata.
 */
package vip.kaipao.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 检查更新：拉取服务器上的 /download/app-version.txt JSON，
 * 比当前 versionCode 大就弹窗 → 后台下载 APK → 拉起系统安装器覆盖安装。
 */
object UpdateChecker {

    private const val TAG = "KPUPDATE"
    const val SITE = "https://updates.example"
    private const val META_URL = "$SITE/download/app-version.txt"
    private const val SP = "kp_update"
    private const val KEY_PENDING = "pending_apk"     // 待安装的 apk 绝对路径
    private const val KEY_LAST_CHECK = "last_check"   // 上次检查时间（ms）
    /**
     * 300000 ms; only maybeCheck honours this gap, checkNow ignores it.
     */
    private const val CHECK_GAP_MS = 5L * 60 * 1000   // 5 分钟内不重复检查
    private const val APK_NAME = "update.apk"

    /**
     * One shared client for both metadata and APK requests; the 60 s read timeout is per read, not
     * a limit on the whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Read and written from the UI thread and OkHttp callback threads, hence volatile; every
     * branch that ends the chain must reset it or later checks stay blocked.
     */
    @Volatile
    private var busy = false    // 弹窗/下载进行中不重复触发

    /** 有待安装的 apk → 直接续装；否则按节流间隔拉版本元数据。 */
    fun maybeCheck(a: Activity) {
        val sp = a.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val pending = sp.getString(KEY_PENDING, null)
        // A pending install takes priority even while busy, because this runs before the busy
        // check.
        if (!pending.isNullOrEmpty()) {
            // If the recorded file is gone, the stale path stays stored and a normal check
            // proceeds.
            val f = File(pending)
            if (f.exists()) {
                installApk(a, f)   // 有待安装的 apk → 直接拉起系统安装器
                return
            }
        }
        if (busy) return

        val now = System.currentTimeMillis()
        // Example: a last check 120000 ms ago is below 300000, so this returns; a missing key
        // reads as 0, so the first check always passes.
        if (now - sp.getLong(KEY_LAST_CHECK, 0L) < CHECK_GAP_MS) return
        // Stored before the request, so a failed or silent check still counts toward the 5‑minute
        // gap.
        sp.edit().putLong(KEY_LAST_CHECK, now).apply()

        busy = true
        requestMeta(a)
    }

    /** 手动检查：不受 5 分钟节流影响，同时刷新“上次检查”时间。 */
    fun checkNow(a: Activity) {
        val sp = a.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val pending = sp.getString(KEY_PENDING, null)
        if (!pending.isNullOrEmpty()) {
            val f = File(pending)
            if (f.exists()) { installApk(a, f); return }
        }
        if (busy) return
        busy = true
        sp.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        requestMeta(a)
    }

    private fun requestMeta(a: Activity) {
        val req = Request.Builder()
            .url(META_URL)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "KaipaoApp/${BuildConfig.VERSION_NAME}")
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                busy = false
                Log.w(TAG, "检查更新失败：${e.message}")   // 网络差就静默，下次再试
            }

            override fun onResponse(call: Call, r: Response) {
                try {
                    r.use {
                        // Non-2xx is treated like "no update": busy cleared, nothing shown.
                        if (!it.isSuccessful) { busy = false; return }
                        // A missing body becomes an empty string, which JSONObject rejects; the
                        // catch below then clears busy.
                        val obj = JSONObject(it.body?.string() ?: "")
                        val remoteCode = obj.optInt("versionCode", 0)
                        val remoteName = obj.optString("versionName", "")
                        // A missing or non-numeric versionCode reads as 0 and never counts as
                        // newer.
                        if (remoteCode <= BuildConfig.VERSION_CODE) { busy = false; return }
                        val size = obj.optLong("size", 0)
                        val notes = obj.optString("notes", "")
                        // May be relative; download resolves it against SITE.
                        val url = obj.optString("url", "/download/kaipao-chat.apk")
                        // The dialog must be built on the UI thread, while this callback runs on
                        // an OkHttp thread.
                        a.runOnUiThread { showDialog(a, remoteName, remoteCode, size, notes, url) }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "解析版本信息失败：${e.message}")
                    busy = false
                }
            }
        })
    }

    private fun showDialog(a: Activity, verName: String, verCode: Int, size: Long, notes: String, url: String) {
        // The activity may have closed while the request was in flight; showing a dialog then
        // would fail.
        if (a.isFinishing) { busy = false; return }
        // Example: size 3145728 gives 3145728 / 1048576 = 3.0, shown as "3.0 MB"; size 0 or
        // missing leaves the line out.
        val sizeMb = if (size > 0) String.format("%.1f MB", size / 1024.0 / 1024.0) else ""
        val msg = buildString {
            if (notes.isNotBlank()) append(notes.trim()).append("\n\n")
            append("当前版本：v${BuildConfig.VERSION_NAME}")
            // With an empty versionName the numeric code is shown instead, e.g. "v42".
            append("\n新版本：v").append(verName.ifEmpty { verCode.toString() })
            if (sizeMb.isNotEmpty()) append("\n安装包：").append(sizeMb)
            append("\n\n下载完成后会直接覆盖安装（聊天记录、登录状态都保留）。")
        }
        AlertDialog.Builder(a)
            .setTitle("发现新版本 v" + verName.ifEmpty { verCode.toString() })
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("立即更新") { _, _ -> download(a, url) }
            .setNegativeButton("以后再说") { _, _ -> busy = false }
            .setOnCancelListener { busy = false }
            .show()
    }

    private fun download(a: Activity, url: String) {
        val full = SITE.toHttpUrl().resolve(url)
        if (full == null || !full.isHttps) {
            busy = false
            Log.w(TAG, "更新地址无效：$url")
            try {
                AlertDialog.Builder(a).setTitle("下载失败")
                    .setMessage("更新地址无效，稍后再试一次。")
                    .setPositiveButton("知道了", null).show()
            } catch (_: Exception) {}
            return
        }
        val progress = AlertDialog.Builder(a)
            .setTitle("正在下载更新")
            .setMessage("下载中…请稍等（约 3 MB）")
            .setCancelable(false)
            .create()
        try { progress.show() } catch (_: Exception) {}

        http.newCall(Request.Builder().url(full).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                busy = false
                a.runOnUiThread {
                    try { progress.dismiss() } catch (_: Exception) {}
                    try {
                        AlertDialog.Builder(a).setTitle("下载失败")
                            .setMessage("网络不太好：${e.message}\n稍后再试一次。")
                            .setPositiveButton("知道了", null).show()
                    } catch (_: Exception) {}
                }
            }

            override fun onResponse(call: Call, r: Response) {
                try {
                    r.use {
                        // Thrown into the catch below so HTTP errors share the failure dialog.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        // A fixed name in cacheDir, so each download overwrites the previous file.
                        val out = File(a.cacheDir, APK_NAME)
                        it.body?.byteStream()?.use { ins -> FileOutputStream(out).use { f -> ins.copyTo(f) } }
                        a.runOnUiThread { try { progress.dismiss() } catch (_: Exception) {} }
                        // Runs on the OkHttp thread; installApk moves its own dialogs to the UI
                        // thread.
                        installApk(a, out)
                    }
                } catch (e: Exception) {
                    busy = false
                    a.runOnUiThread {
                        try { progress.dismiss() } catch (_: Exception) {}
                        try {
                            AlertDialog.Builder(a).setTitle("下载失败")
                                .setMessage("下载没完成：${e.message}")
                                .setPositiveButton("知道了", null).show()
                        } catch (_: Exception) {}
                    }
                }
            }
        })
    }

    /** 拉起系统安装器。Android 8+ 要先放开「允许安装未知应用」：没开就引导去设置并记下 pending，
     *  之后由 maybeCheck / checkNow 续装。 */
    fun installApk(a: Activity, f: File) {
        // Files under 1024 bytes are rejected silently, which also catches an empty download.
        if (!f.exists() || f.length() < 1024) { busy = false; return }
        val sp = a.getSharedPreferences(SP, Context.MODE_PRIVATE)

        // API 26+ requires the per-app unknown-sources permission; below that the installer is
        // launched directly.
        if (android.os.Build.VERSION.SDK_INT >= 26 && !a.packageManager.canRequestPackageInstalls()) {
            busy = false
            // Recording the path lets maybeCheck or checkNow resume installing after the user
            // grants the permission, without downloading again.
            sp.edit().putString(KEY_PENDING, f.absolutePath).apply()
            a.runOnUiThread {
                try {
                    a.startActivity(Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + a.packageName)))
                } catch (e: Exception) { Log.w(TAG, "打开未知来源设置失败：${e.message}") }
                try {
                    AlertDialog.Builder(a)
                        .setTitle("还需要允许一次安装")
                        .setMessage("系统要求先允许「开炮吧」安装应用。\n\n已经在设置页打开开关的话，返回 App 会自动继续安装。")
                        .setPositiveButton("知道了", null).show()
                } catch (_: Exception) {}
            }
            return
        }

        try {
            // The authority must match a FileProvider declared in the manifest; otherwise this
            // throws and the catch shows the failure dialog.
            val uri = FileProvider.getUriForFile(a, a.packageName + ".fileprovider", f)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Cleared before launching so a later check does not reopen the installer for the same
            // file.
            sp.edit().remove(KEY_PENDING).apply()
            busy = false
            a.startActivity(intent)
        } catch (e: Exception) {
            busy = false
            Log.w(TAG, "拉起安装器失败：${e.message}")
            a.runOnUiThread {
                try {
                    AlertDialog.Builder(a).setTitle("安装失败")
                        .setMessage("没能打开系统安装器：${e.message}")
                        .setPositiveButton("知道了", null).show()
                } catch (_: Exception) {}
            }
        }
    }
}
