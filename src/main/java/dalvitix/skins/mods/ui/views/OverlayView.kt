package dalvitix.skins.mods.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

import dalvitix.skins.mods.R

/**
 * The tutorial's dimming layer, with one rounded clear hole over the view the user is to tap.
 * It takes no touches, so a tap in the hole reaches the view below.
 */
class OverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val hole = RectF()
    private var radius = 0f
    private val dim = Paint().apply { color = ContextCompat.getColor(context, R.color.overlay) }
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    init {
        // CLEAR must cut through this view's own layer, not the window below it.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun drawHole(left: Float, top: Float, right: Float, bottom: Float, radius: Int) {
        hole.set(left, top, right, bottom)
        this.radius = radius.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dim)
        canvas.drawRoundRect(hole, radius, radius, clear)
    }
}
