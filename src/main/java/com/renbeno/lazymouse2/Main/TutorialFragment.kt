/*
 * Shows one tutorial page: an icon and three texts that getInstance places in the arguments. On
 * first creation the values come from the arguments. After a recreate they come from the saved
 * state, which onSaveInstanceState writes under the same four keys.
 */
package com.renbeno.lazymouse2.Main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.renbeno.lazymouse2.R

/**
 * The same keys serve both the arguments bundle and the saved state.
 */
private const val ICON_RES_PARAM = "icon_res"
private const val TITLE_TEXT_PARAM = "title_text"
private const val PRIMARY_TEXT_PARAM = "primary_text"
private const val SECONDARY_TEXT_PARAM = "secondary_text"

class TutorialFragment : Fragment() {

    /**
     * A drawable resource id, 0 until setData runs.
     */
    private var icon: Int = 0
    private lateinit var title: String
    private lateinit var primaryText: String
    private lateinit var secondaryText: String

    private fun setData(data: Bundle?) {
        // A null bundle leaves the fields unset, and reading the lateinit strings afterwards
        // throws.
        if (data == null) return

        icon = data.getInt(ICON_RES_PARAM)
        title = data.getString(TITLE_TEXT_PARAM)
        primaryText = data.getString(PRIMARY_TEXT_PARAM)
        secondaryText = data.getString(SECONDARY_TEXT_PARAM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_tutotial, container, false).apply {
                // Saved state wins over the arguments, so a recreated page keeps what it last
                // saved.
                setData(if (savedInstanceState == null) arguments else savedInstanceState)

                Log.d("TutScreen", title)

                findViewById<ImageView>(R.id.icon).setImageResource(icon)
                findViewById<TextView>(R.id.title).text = title
                findViewById<TextView>(R.id.primaryText).text = primaryText
                findViewById<TextView>(R.id.secondaryText).text = secondaryText
            }

    /**
     * Mirrors the keys setData reads, so restore and first creation follow the same path.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(ICON_RES_PARAM, icon)
        outState.putString(TITLE_TEXT_PARAM, title)
        outState.putString(PRIMARY_TEXT_PARAM, primaryText)
        outState.putString(SECONDARY_TEXT_PARAM, secondaryText)

        super.onSaveInstanceState(outState)
    }

    companion object {

        /**
         * Content is supplied only through the arguments, which onCreateView reads when there is
         * no saved state.
         */
        fun getInstance(icon: Int, title: String, primaryText: String, secondaryText: String): TutorialFragment {
            val fragment = TutorialFragment()

            val data = Bundle()
            data.putInt(ICON_RES_PARAM, icon)
            data.putString(TITLE_TEXT_PARAM, title)
            data.putString(PRIMARY_TEXT_PARAM, primaryText)
            data.putString(SECONDARY_TEXT_PARAM, secondaryText)

            fragment.arguments = data

            return fragment
        }
    }

}
