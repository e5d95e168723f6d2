/*
 * Answers whether the app may post notifications, treating every version before Android 13 as
 * allowed.
 */
package vip.kaipao.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PermissionGuide {
    // POST_NOTIFICATIONS is a runtime permission from Android 13 on; before it is always granted.
    fun notifGranted(c: Context): Boolean = Build.VERSION.SDK_INT < 33 ||
        c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
