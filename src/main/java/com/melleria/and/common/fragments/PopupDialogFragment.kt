/*
 * Shows a YonAlert as a dialog with a title, a message, flag text or an icon, optional text input
 * and up to three buttons. Builder copies its settings into the fragment's fields before it is
 * shown, and onViewCreated binds them to the layout and tracks the show. A button with a URL is
 * passed to the activity's deeplink service. Any other button reports its index and the typed
 * value to buttonListener. Dismissal is forwarded to dismissListener.
 */
package com.melleria.and.common.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment

import com.melleria.and.R
import com.melleria.and.common.YonServiceProvider
import com.melleria.and.common.views.CircleTextView
import com.melleria.and.helpers.EditTextHelper
import com.melleria.and.helpers.SettingsHelper
import com.melleria.and.helpers.TrackingManager
import com.melleria.and.models.YonAlert

class PopupDialogFragment : AppCompatDialogFragment() {

    /**
     * When null, the texts stay empty and clicks pass a blank YonAlert to the listener.
     */
    private var alert: YonAlert? = null
    /**
     * A value of zero or less means no icon, so the flag text is shown instead.
     */
    private var iconId: Int = 0
    /**
     * Shows the edit text and makes the first button demand non-empty input.
     */
    private var valueEnabled: Boolean = false
    private var wiggle: Animation? = null

    var dismissListener: DialogInterface.OnDismissListener? = null
    var buttonListener: ClickListener? = null

    class Builder(val alert: YonAlert) {

        var iconId: Int = 0
        var valueEnabled: Boolean = false
        var listener: ClickListener? = null

        /**
         * Each call returns a new fragment holding the builder's current values.
         */
        fun build(): PopupDialogFragment {

            val fragment = PopupDialogFragment()
            fragment.alert = alert
            fragment.iconId = iconId
            fragment.valueEnabled = valueEnabled
            fragment.buttonListener = listener

            return fragment
        }
    }

    interface ClickListener {
        /**
         * index is the button slot, 0 to 2. value is the edit text contents, read even when input
         * is hidden.
         */
        fun onButtonClick(alert: YonAlert, index: Int, value: String? = null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // dialog is null when the fragment is not shown as a dialog, and the block is then
        // skipped.
        dialog?.apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }

        return inflater.inflate(R.layout.dialog_fragment_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the outer frame closes the dialog even after the host state is saved.
        view.findViewById<FrameLayout>(R.id.parent_layout).setOnClickListener {  _ ->
            dismissAllowingStateLoss()
        }

        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }


        // A null alert or flag becomes "" so the code point counts below still work.
        val flag = alert?.flag ?: ""

        wiggle = AnimationUtils.loadAnimation(context, R.anim.wiggle)
        val title: TextView = view.findViewById(R.id.title)
        title.text = alert?.title

        val text: TextView = view.findViewById(R.id.text)
        text.text = alert?.message

        val word: CircleTextView = view.findViewById(R.id.word)
        word.text = alert?.flag

        // Short flags (one or two code points) are drawn larger
        if (flag.codePointCount(0, flag.length) < 2) {
            // Zero or one code point doubles the pixel size, so 20px becomes 40px. Exactly two
            // code points give 30px. Three or more are left unchanged.
            word.setTextSize(TypedValue.COMPLEX_UNIT_PX, word.textSize * 2f)
        } else if (flag.codePointCount(0, flag.length) < 3) {

            word.setTextSize(TypedValue.COMPLEX_UNIT_PX, word.textSize * 1.5f)
        }

        // A positive icon clears the flag text. Otherwise the icon is made INVISIBLE, so it still
        // takes up layout space.
        if (iconId > 0) {

            view.findViewById<ImageView>(R.id.icon).setImageResource(iconId)
            view.findViewById<ImageView>(R.id.icon).visibility = VISIBLE
            word.text = null
        } else {

            view.findViewById<ImageView>(R.id.icon).visibility = INVISIBLE
            word.visibility = VISIBLE
        }

        // isEmpty treats null and "" alike, and GONE frees the space.
        if (TextUtils.isEmpty(alert?.message)) {
            text.visibility = GONE
        } else {
            text.visibility = VISIBLE
        }

        if (TextUtils.isEmpty(alert?.title)) {
            title.visibility = GONE
        } else {
            title.visibility = VISIBLE
        }

        if (leftAlignPopups.contains(alert?.name)) {
            text.gravity = Gravity.LEFT
        }


        if (valueEnabled) {
            view.findViewById<EditText>(R.id.edit_text).visibility = VISIBLE
            EditTextHelper.setCursorColor(view.findViewById(R.id.edit_text), 0xFF)
            view.findViewById<EditText>(R.id.edit_text).requestFocus()
        } else {
            view.findViewById<EditText>(R.id.edit_text).visibility = GONE
        }

        val settingsHelper = SettingsHelper.getInstance()

        // With no alert buttons, one default-titled green button is used. The trailing emptyList
        // only satisfies the non-null type.
        val buttons: List<YonAlert.Button> = if ((alert?.button?.size ?: 0) > 0) {
            alert?.button
        } else {
            listOf(YonAlert.Button(getString(R.string.popup_default_button_title), "green"))
        } ?: emptyList()

        // Only three slots exist, so buttons after the third are never shown.
        val buttonViews = arrayOf(
            Pair(view.findViewById<Button>(R.id.button_1), view.findViewById<View>(R.id.separator_button_1)),
            Pair(view.findViewById<Button>(R.id.button_2), view.findViewById<View>(R.id.separator_button_2)),
            Pair(view.findViewById<Button>(R.id.button_3), view.findViewById<View>(R.id.separator_button_3))
        )

        for ((i, buttonPair) in buttonViews.withIndex()) {

            // With two buttons, slots 0 and 1 are shown, and slot 2 and its separator become GONE.
            val button = if (buttons.count() > i) buttons[i] else null

            if (button != null) {

                buttonPair.first.text = button.title ?: getString(R.string.popup_default_button_title)
                // A missing color name falls back to "black" before SettingsHelper resolves it.
                buttonPair.first.setTextColor(settingsHelper.getColor(button.color ?: "black").toColorInt())

                // The captured i makes the reported index match the slot.
                buttonPair.first.setOnClickListener { onButtonClick(i, button) }
                buttonPair.first.visibility = VISIBLE
                buttonPair.second.visibility = VISIBLE
            } else {
                buttonPair.first.visibility = GONE
                buttonPair.second.visibility = GONE
            }
        }

        alert?.name?.let { TrackingManager.instance.trackShowPopup(it) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        dismissListener?.onDismiss(dialog)
    }

    private fun onButtonClick(index: Int, button: YonAlert.Button) {

        // Tracking runs for every click, before the URL or input check.
        TrackingManager.instance.trackClickPopup(alert?.name,
            button.url, button.title)

        // The URL path dismisses without calling buttonListener.
        if(!TextUtils.isEmpty(button.url)) {
            handleUrl(button.url)
            dismissAllowingStateLoss()

        } else {
            val editText = requireView().findViewById<EditText?>(R.id.edit_text)
            val value = editText?.text?.toString()

            // The first button requires a value when input is enabled
            if (!valueEnabled || index != 0 || !TextUtils.isEmpty(value)) {
                buttonListener?.onButtonClick(alert ?: YonAlert(), index, value)
                dismissAllowingStateLoss()
            } else {
                requireView().findViewById<EditText>(R.id.edit_text).startAnimation(wiggle)
            }
        }
    }

    companion object {

        /**
         * Matched against alert.name to left-align the message.
         */
        val leftAlignPopups = listOf("POPUP_SHOW_GIFT_CONTEST")
    }

    private fun handleUrl(url: String?) {
        // If the activity is null or lacks this interface, the URL is dropped, but the dialog
        // still dismisses.
        val provider = (activity as? YonServiceProvider)
        provider?.let { prov ->
            url?.let {
                prov.deeplinkService.handle(url)
            }
        }
    }
}
