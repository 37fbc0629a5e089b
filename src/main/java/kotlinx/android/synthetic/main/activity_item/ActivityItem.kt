/*
 * Extension properties that look up the item screen's views by id on any Activity. Each read calls
 * findViewById again, with no caching. A property therefore finds a view only on an Activity whose
 * content holds that id, and reading it in a loop repeats the lookup each time.
 */
package kotlinx.android.synthetic.main.activity_item

import android.app.Activity
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton

import dalvitix.skins.mods.R
import dalvitix.skins.mods.ui.views.OverlayView

// The views of activity_item by id, as the Kotlin Android Extensions plugin generated them; no
// served Kotlin has that plugin, so they are written here.

val Activity.scrollView: ScrollView get() = findViewById(R.id.scrollView)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.download: MaterialButton get() = findViewById(R.id.download)
val Activity.overlayView: OverlayView get() = findViewById(R.id.overlayView)
val Activity.lopata: LottieAnimationView get() = findViewById(R.id.lopata)
val Activity.image_item: ImageView get() = findViewById(R.id.image_item)
val Activity.fake_rating: TextView get() = findViewById(R.id.fake_rating)
val Activity.likes_count: TextView get() = findViewById(R.id.likes_count)
val Activity.description: TextView get() = findViewById(R.id.description)
val Activity.content_size: TextView get() = findViewById(R.id.content_size)
/**
 * Typed as ContentLoadingProgressBar rather than a plain ProgressBar, so callers get its show and
 * hide methods.
 */
val Activity.progress: ContentLoadingProgressBar get() = findViewById(R.id.progress)
val Activity.feedback: TextView get() = findViewById(R.id.feedback)
val Activity.more: TextView get() = findViewById(R.id.more)
val Activity.tutorialBanner: AppCompatImageView get() = findViewById(R.id.tutorialBanner)
val Activity.headTutorialBanner: TextView get() = findViewById(R.id.headTutorialBanner)
val Activity.descriptionTutorialBanner: TextView get() = findViewById(R.id.descriptionTutorialBanner)
