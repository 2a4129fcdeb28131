/*
 * A vertical settings block that inflates the billing layout and shows one switch row whose
 * toggling is reported to a listener by a fixed plan name. Init wires the star row to this view
 * and keeps it in mRows, setModel stores the settings and hides the switch on every row in mRows,
 * and onCheckedChanged maps the toggled row to the name "star".
 */
package com.melleria.and.ui.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.melleria.and.R
import com.melleria.and.models.UserNotification

class BillingView : LinearLayout, SwitchRowView.OnCheckedChangedListener {

    // region Interface
    interface Listener {
        fun onBillingSelected(name:String)
    }
    // endregion

    private var mSettings: UserNotification? = null
    private var mListener: Listener? = null
    /**
     * Rows that setModel updates, filled only by init, so the list stays empty in the layout
     * editor preview.
     */
    private val mRows:ArrayList<SwitchRowView> = ArrayList()

    constructor(context: Context) : super(context) {
        // Skipping init in the editor preview means nothing is inflated there.
        if (!isInEditMode) {
            init(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            init(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            init(context)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode) {
            init(context)
        }
    }

    // region Initialization
    private fun init(context: Context) {
        orientation = VERTICAL
        // Attaching to this view puts the layout's children directly under it, which the
        // findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_settings_billing, this, true)

        findViewById<SwitchRowView>(R.id.billing_star).setOnCheckedChangedListener(this)

        mRows.add(findViewById(R.id.billing_star))
    }

    fun setListener(listener:Listener) {
        mListener = listener
    }
    // endregion

    // region Model Methods
    fun setModel(settings:UserNotification?) {
        mSettings = settings

        // Each row's switch is hidden whatever settings holds, including null.
        for(view in mRows) {
            view.displaySwitch(false)
        }
    }
    // endregion

    // region SwitchRowView Listener
    override fun onCheckedChanged(view: View, checked: Boolean) {
        // Fires for both checked and unchecked and does nothing when no listener is set.
        if(view == findViewById<View>(R.id.billing_star)) mListener?.onBillingSelected("star")
    }
    // endregion
}
