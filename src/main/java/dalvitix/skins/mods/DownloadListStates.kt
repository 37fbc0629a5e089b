/*
 * Keeps a DownloadState per url for each running download, so its progress outlives the screen
 * that started it. startDownload stores the state and hands NetworkUtil a parser and a handler.
 * The parser copies the body into a FileManager file, and its State passes size and progress to
 * whatever listener the DownloadState holds at that moment. On success the file name is saved to
 * preferences before the entry is dropped; on error the entry is dropped and a report is sent.
 * init must run before a download ends, since the handlers use context.
 */
package dalvitix.skins.mods

import android.content.Context

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import dalvitix.skins.mods.api.NetworkUtil
import dalvitix.skins.mods.api.Parsable
import dalvitix.skins.mods.api.Request
import dalvitix.skins.mods.api.RequestHandler
import dalvitix.skins.mods.api.State
import dalvitix.skins.mods.core.FeedbackManager
import dalvitix.skins.mods.core.FileManager

/**
 * The running downloads by url, kept while the item screen that started one is closed, so a
 * reopened screen resumes its progress.
 */
object DownloadListStates {

    class DownloadState {
        @Volatile var all = 0L
        @Volatile var current = 0L
        @Volatile var listener: Listener? = null
    }

    private lateinit var context: Context
    private val states = ConcurrentHashMap<String, DownloadState>()

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getState(url: String): DownloadState? = states[url]

    /**
     * Any state already stored for url is replaced by a new one whose counts start at zero.
     */
    fun startDownload(url: String, listener: Listener, category: String, contentId: String) {
        val download = DownloadState().apply { this.listener = listener }
        states[url] = download
        NetworkUtil.load(Request(url, object : Parsable<String> {
            override fun prepare(): State = object : State {
                override fun setTotal(total: Long) {
                    download.all = total
                }

                override fun onLoad(current: Long) {
                    download.current = current
                    download.listener?.onProgress(current)
                }
            }

            override fun parse(stream: InputStream, state: State, fileName: String): String {
                FileManager.createFile(fileName).outputStream().use { file ->
                    val buffer = ByteArray(8192)
                    var current = 0L
                    // Copies in 8192-byte chunks until read returns -1, reporting the running
                    // total: a 20000-byte body reports 8192, 16384, then 20000.
                    var read = stream.read(buffer)
                    while (read >= 0) {
                        file.write(buffer, 0, read)
                        current += read
                        state.onLoad(current)
                        read = stream.read(buffer)
                    }
                }
                return fileName
            }
        }, object : RequestHandler<String> {
            override fun onHead(state: State) {
                download.listener?.onHead(download.all)
            }

            override fun onComplete(result: String) {
                // Recorded in the "Downloads IDS" file that FileManager reads, before the state goes,
                // so a listener restored in between finds the file.
                context.getSharedPreferences("Downloads IDS", Context.MODE_PRIVATE).edit()
                    .putString(url, result).commit()
                states.remove(url)
                download.listener?.onComplete(result)
            }

            override fun onError(key: String, error: Throwable?) {
                states.remove(url)
                download.listener?.onError()
                // The report goes out on an IO coroutine, so the handler returns without waiting
                // on the network.
                GlobalScope.launch(Dispatchers.IO) {
                    FeedbackManager.sendFeedback(context, null, category, contentId,
                        FeedbackManager.ERROR_CODE_DOWNLOAD, "$key: ${error?.message}")
                }
            }
        }))
    }

    /**
     * With restoreListener the listener also learns at once what happened while it was away: the
     * progress so far, the finished file, or the failure.
     */
    fun setListener(url: String, listener: Listener, restoreListener: Boolean = false) {
        val state = states[url]
        state?.listener = listener
        if (!restoreListener) return
        // A running state wins over a saved file, and having neither means the download failed or
        // was never started.
        val fileName = FileManager.getFileName(url)
        when {
            state != null -> listener.onProgress(state.current)
            fileName != null -> listener.onComplete(fileName)
            else -> listener.onError()
        }
    }

    /**
     * Only detaches the screen; the download goes on and its progress is still recorded in the
     * state.
     */
    fun unsetListener(url: String) {
        states[url]?.listener = null
    }
}
