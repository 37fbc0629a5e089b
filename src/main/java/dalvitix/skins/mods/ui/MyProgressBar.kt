/*
 * Shows loading progress as ten image segments in a LinearLayout. The segments are created hidden
 * in init and made visible cumulatively by setPercent, which tracks the last revealed index
 * between calls.
 */
package dalvitix.skins.mods.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import dalvitix.skins.mods.R

class MyProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    val imageViews = ArrayList<ImageView>(10)

    init{
        setBackgroundColor(Color.parseColor("#E7E7E7"))
        for(i in 0..9){
            val imageView: ImageView = ImageView(context)
            imageView.setImageResource(R.drawable.ic_progressbar)
            imageView.visibility = View.INVISIBLE
            imageViews.add(imageView)
            addView(imageView)
        }
    }

    private var last10Percent = -1

    // Reveals one segment for every full 10 percent reached since the last call.
    fun setPercent(percent: Int) {
        // Example: 35 gives 3 - 1 = 2, revealing indices 0 to 2. Any value below 10 gives -1 and
        // reveals nothing, and a value at or below the previous one leaves the loop empty.
        val current10Percent = (percent.coerceIn(0, 100) / 10) - 1
        for (x in last10Percent + 1..current10Percent) {
            imageViews[x].visibility = View.VISIBLE
        }
        last10Percent = current10Percent
    }
}
