// Stand-in for the material-spinner library, which is not served: a plain Spinner, as the feedback
// screen's layout and code use it.
package fr.ganfra.materialspinner

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

class MaterialSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSpinner(context, attrs)
