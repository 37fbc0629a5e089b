/*
 * Resolves download file locations and tracks which URLs have already been downloaded. File names
 * are stored per URL in the "Downloads IDS" preferences. createFile maps a name to a File in the
 * app's external files directory from Android Q on, or in the public Downloads folder before it,
 * and the lookup methods go through it. init must run before any other call, since context is
 * lateinit.
 */
package dalvitix.skins.mods.core

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

object FileManager {

    private lateinit var context: Context
    private val DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    fun init(context: Context) {
        this.context = context
    }

    /**
     * Only builds the File path; nothing is created on disk except, before Q, the Downloads folder
     * itself.
     */
    fun createFile(fileName: String): File {
        val file: File
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = File("${context.getExternalFilesDir(null)}", fileName)
        } else {
            if (!DOWNLOAD_DIR.exists()) DOWNLOAD_DIR.mkdir()
            file = File("${DOWNLOAD_DIR.absolutePath}", fileName)
        }
        return file
    }

    fun getFileName(url: String): String? {
        val shared = context.getSharedPreferences("Downloads IDS", Context.MODE_PRIVATE)
        return shared.getString(url, null)
    }

    fun existContent(url: String): Boolean {
        val shared = context.getSharedPreferences("Downloads IDS", Context.MODE_PRIVATE)
        val content = shared.getString(url, null)
        if (content != null) {
            val fileExist = createFile(content).exists()
            // A recorded URL whose file is gone is removed, so later checks and getFileName treat
            // it as not downloaded.
            if (!fileExist) shared.edit().remove(url).apply()
            return fileExist
        }
        return false
    }

    fun getFileInDownloads(fileName: String): Uri {
        val file = createFile(fileName)
        // Before Q this returns a file URI. From Q on it returns a FileProvider URI with the
        // authority packageName + ".provider".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Uri.fromFile(file)
        }
        return FileProvider.getUriForFile(context, context.packageName + ".provider", file)
    }
}
