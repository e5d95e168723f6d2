// Stand-in for androidx.core's FileProvider (androidx.core is an AAR these machines can't fetch): maps
// files under the roots of its FILE_PROVIDER_PATHS meta-data to content URIs and serves them read-only.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath
                if (path.startsWith("$base/")) return Uri.Builder().scheme("content").authority(authority)
                    .appendPath(name).appendEncodedPath(Uri.encode(path.substring(base.length + 1), "/")).build()
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // The app's paths name only the cache folder.
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "cache-path") continue
                roots[parser.getAttributeValue(null, "name")] =
                    File(context.cacheDir, parser.getAttributeValue(null, "path") ?: ".")
            }
            return roots
        }
    }

    private fun file(uri: Uri): File {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unknown root in $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.canonicalPath + "/")) { "Outside its root: $uri" }
        return file
    }

    override fun onCreate() = true

    /**
     * Ignores mode and always opens the file read-only. androidx's FileProvider opens it with the
     * requested mode, including write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file(uri).extension) ?: "application/octet-stream"

    /**
     * Returns null here. androidx's FileProvider returns a cursor holding the file's display name
     * and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        throw UnsupportedOperationException("read-only")

    /**
     * Throws here. androidx's FileProvider deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException("read-only")
}
