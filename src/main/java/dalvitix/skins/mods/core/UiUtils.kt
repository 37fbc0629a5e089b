/*
 * Small view helpers that show or hide a TextView depending on whether it has text, toggle several
 * views at once, and format a byte count.
 */
package dalvitix.skins.mods.core

import android.text.TextUtils
import android.view.View
import android.widget.TextView

object UiUtils {

    fun setText(textView: TextView, text: String) {
        if (TextUtils.isEmpty(text)) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

    fun makeInvisible(show: Boolean, vararg views: View) {
        // false gives INVISIBLE rather than GONE, so hidden views keep their layout space.
        val visibility = if (show) View.VISIBLE else View.INVISIBLE
        for (view in views) view.visibility = visibility
    }

    fun getSizeString(size: Long): String {
        // Bounds are inclusive and divisions truncate: 1024 gives "1024 B", 1500 gives "1 KB",
        // 3,000,000 gives "2 MB".
        return when (size) {
            in 0..1024 -> "$size B"
            in 1025..1048576 -> "${size / 1024} KB"
            else -> "${size / 1024 / 1024} MB"
        }
    }
}
