/*
 * Binds the Content items of one Group into cards that show a title, a like count and an image,
 * and passes taps to the listener together with that group. When the card for the item with id 1
 * is laid out, its holder waits 1.5 seconds, then measures the card's window position and size and
 * reports them through the Navigator. The adapter then cuts a rounded hole over that card in the
 * host's overlay and shows the tutorial animation. The isOverlayInited flag limits this to one
 * time per adapter, even when views are rebound.
 */
package dalvitix.skins.mods.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import dalvitix.skins.mods.R
import dalvitix.skins.mods.api.Content
import dalvitix.skins.mods.api.Group
import dalvitix.skins.mods.ui.views.OverlayView
import dalvitix.skins.mods.utils.PreferencesManager

class ContentAdapter(val context: Context,
                     val data: Group,
                     val listener: ContentAdapterListener) : BaseAdapter<ContentAdapter.MainHolder, Content>() {

    /**
     * Set once the hole is drawn, so later reports from rebinding the id-1 card change nothing.
     */
    private var isOverlayInited = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHolder {
        // Every holder gets a Navigator that closes over data and isOverlayInited, so clicks carry
        // the group and the overlay state stays in the adapter.
        return MainHolder(data.prev_url, parent, context, object : Navigator<Content> {
            override fun onClick(item: Content) {
                listener.onClick(item, data)
            }

            override fun onFirstItemInited(mainItemOffsetX: Float, mainItemOffsetY: Float, width: Int, height: Int) {
                // Shown only when the tutorial is not disabled and the stored count is exactly 1,
                // and only where the listener gives a view (the item screen's "more" list has none).
                if (!isOverlayInited && listener.getView() != null &&
                        !PreferencesManager.getInstance(context).getBoolean(PreferencesManager.PREF_ON_BOARDING_COMPLETED, false) &&
                        PreferencesManager.getInstance(context).getInt(PreferencesManager.PREF_COUNT, 0) == 1) {
                    val location = IntArray(2)
                    // The group screen's view holds rootLay, overlay and tutorialAnimationView.
                    listener.getView()!!.findViewById<ConstraintLayout>(R.id.rootLay).getLocationInWindow(location)
                    val overlay = listener.getView()!!.findViewById<OverlayView>(R.id.overlay)
                    val tutorialAnimationView = listener.getView()!!.findViewById<LottieAnimationView>(R.id.tutorialAnimationView)
                    // The holder reports window coordinates, and subtracting rootLay's window y
                    // makes top and bottom relative to rootLay. For example, a card at y=400 under
                    // a root at y=80 gives a hole from 320 to 320+height, while x is used
                    // unchanged.
                    overlay.drawHole(mainItemOffsetX, mainItemOffsetY - location[1], mainItemOffsetX + width, mainItemOffsetY + height - location[1],
                            context.resources.getDimension(R.dimen.other_screen_radius_object_tutorial).toInt())
                    isOverlayInited = true
                    tutorialAnimationView.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onBindViewHolder(holder: MainHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class MainHolder(val urlPattern: String, parent: ViewGroup, val context: Context,
                     private val navigator: Navigator<Content>)
        : ItemViewHolder(parent, R.layout.item_group_holder) {

        fun bind(item: Content) {
            // get the position and size of the first item to build the tutorial overlay
            if (item.id == 1) {
                itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        // Removed first so the measurement runs once per bind rather than on every
                        // later layout pass.
                        itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        GlobalScope.launch(Dispatchers.Main) {
                            // delay for 1.5 seconds
                            withContext(Dispatchers.IO) {
                                delay(1500)
                            }
                            // Read after the wait, so the values reflect where the card sits 1.5
                            // seconds after layout.
                            val position = IntArray(2)
                            itemView.getLocationInWindow(position)
                            val xPos = position[0]
                            val yPos = position[1]
                            val measuredWidth = itemView.measuredWidth
                            val measuredHeight = itemView.measuredHeight
                            navigator.onFirstItemInited(xPos.toFloat(), yPos.toFloat(), measuredWidth, measuredHeight)
                        }
                    }
                })
            }
            itemView.findViewById<TextView>(R.id.title).text = item.title
            itemView.findViewById<TextView>(R.id.likes_count).text = item.like.toString()
            // The lambda captures this item, so rebinding a recycled view points clicks at the new
            // item.
            itemView.setOnClickListener { navigator.onClick(item) }

            // Every %d in urlPattern becomes the item id, so a pattern ending in /%d.png with id 7
            // loads /7.png; fit() scales the image to the ImageView's size.
            Picasso.get()
                    .load(urlPattern.replace("%d", item.id.toString()))
                    .fit()
                    .into(itemView.findViewById<ImageView>(R.id.image))
        }
    }
}
