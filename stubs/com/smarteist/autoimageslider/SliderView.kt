// Stand-in for the auto-image-slider library, which is not served: a ViewPager that pages through the
// views its SliderViewAdapter makes and binds.
package com.smarteist.autoimageslider

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class SliderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    fun setSliderAdapter(adapter: SliderViewAdapter<*>) {
        this.adapter = adapter
    }
}
