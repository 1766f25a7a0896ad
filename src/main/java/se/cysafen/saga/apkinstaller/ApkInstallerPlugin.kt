/*
 * The ApkInstaller plugin: install hands an APK that file_paths shares to the system installer.
 */
package se.cysafen.saga.apkinstaller

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

@CapacitorPlugin(name = "ApkInstaller")
class ApkInstallerPlugin : Plugin() {

    @PluginMethod
    fun install(call: PluginCall) {
        // A missing "path" rejects the call and returns at once, so no file lookup or permission
        // check runs.
        val path = call.getString("path") ?: return call.reject("path is required")
        val file = File(path)
        if (!file.exists()) return call.reject("No file at $path")
        // From API 26, installing needs this app's own "install unknown apps" permission. Without
        // it the user is sent to that settings screen and the call is rejected at once, since the
        // call does not wait for the choice; the web side must call install again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return call.reject("Allow this app to install packages, then try again")
        }
        // The authority must match a FileProvider whose paths cover the file. For a file outside
        // them, getUriForFile throws rather than rejecting the call.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI. Resolving here only means the
        // installer was launched, not that the package was installed.
        context.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
        call.resolve()
    }
}
