/*
 * Collects a feedback report for one content item: a version from a spinner, a problem type from a
 * radio group, and free text when Other is picked. The screen is opened through start, which puts
 * the category title and content id into intent extras that are read back when sending. Sending
 * disables the button and awaits FeedbackManager.sendFeedback in a main-thread coroutine. On
 * success it shows a toast and closes; on failure it shows a toast and turns the button back on in
 * green.
 */
package dalvitix.skins.mods.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import fr.ganfra.materialspinner.MaterialSpinner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import dalvitix.skins.mods.R
import dalvitix.skins.mods.core.FeedbackManager

class FeedbackActivity : AppCompatActivity() {

    private var selectedMinecraftVersionIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val adapter = ArrayAdapter.createFromResource(
                applicationContext,
                R.array.minecraft_versions,
                android.R.layout.simple_spinner_item
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        findViewById<MaterialSpinner>(R.id.spinner).adapter = adapter

        findViewById<TextView>(R.id.buttonSend).setOnClickListener { sendFeedback() }

        findViewById<ImageView>(R.id.buttonBack).setOnClickListener { finish() }

        findViewById<MaterialSpinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                selectedMinecraftVersionIndex = i
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        findViewById<RadioGroup>(R.id.radio).setOnCheckedChangeListener { _, checkedId ->
            val text = findViewById<EditText>(R.id.editText)
            text.visibility = if (checkedId == R.id.radioOther) {
                // If the radio button "Other" is checked, then display the text field to enter other error
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    private fun sendFeedback() {
        // Disabled and dimmed so that more taps cannot start a second send while one is pending;
        // the failure branch restores both.
        findViewById<TextView>(R.id.buttonSend).isEnabled = false
        findViewById<TextView>(R.id.buttonSend).setTextColor(ContextCompat.getColor(applicationContext,
                R.color.white_semi_transparent))
        // The as? cast yields null when nothing is selected or the item is not a String.
        val selectedMinecraftVersion: String? = findViewById<MaterialSpinner>(R.id.spinner).selectedItem as? String
        // Missing extras fall back to an empty title and to id -1, which is sent as the string
        // "-1".
        val category: String = intent.getStringExtra(EXTRA_CATEGORY_TITLE) ?: ""
        val contentId: String = intent.getIntExtra(EXTRA_CONTENT_ID, -1).toString()
        // Uses the checked button's position in the group, not its view id. With nothing checked,
        // findViewById(-1) gives null and indexOfChild returns -1, which maps to the other code.
        val radioGroupCurrentId = findViewById<RadioGroup>(R.id.radio).indexOfChild(findViewById(findViewById<RadioGroup>(R.id.radio).checkedRadioButtonId))

        GlobalScope.launch(Dispatchers.Main) {
            // Extra text is sent only when Other is checked; otherwise an empty string is sent.
            val sent = FeedbackManager.sendFeedback(applicationContext, selectedMinecraftVersion, category, contentId, getErrorCode(radioGroupCurrentId),
                    if (findViewById<RadioGroup>(R.id.radio).checkedRadioButtonId == R.id.radioOther) {
                        findViewById<EditText>(R.id.editText).text.toString()
                    } else ""
            )
            if (sent) {
                Toast.makeText(applicationContext, "Successfully sent!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(applicationContext, "Something went wrong!", Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.buttonSend).isEnabled = true
                findViewById<TextView>(R.id.buttonSend).setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
            }
        }
    }

    /**
     * Maps by child order: the first button is download, the second is content, and anything else,
     * including -1, is other. Reordering the buttons in the layout changes the codes.
     */
    private fun getErrorCode(radioButtonIndex: Int): Int {
        return when (radioButtonIndex) {
            0 -> FeedbackManager.ERROR_CODE_DOWNLOAD
            1 -> FeedbackManager.ERROR_CODE_CONTENT
            else -> FeedbackManager.ERROR_CODE_OTHER
        }
    }

    companion object {
        const val EXTRA_CATEGORY_TITLE = "EXTRA_CATEGORY_TITLE"
        const val EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID"

        /**
         * Sets both extras that sendFeedback reads back.
         */
        fun start(activity: Activity, category: String, contentId: Int) {
            val intent = Intent(activity, FeedbackActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY_TITLE, category)
                putExtra(EXTRA_CONTENT_ID, contentId)
            }
            activity.startActivity(intent)
        }
    }
}
