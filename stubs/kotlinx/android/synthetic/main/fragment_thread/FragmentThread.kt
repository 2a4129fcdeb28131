/*
 * Stand-in for the synthetic view accessors that the Kotlin Android Extensions compiler plugin generated for
 * layout fragment_thread (kotlinx.android.synthetic.main.fragment_thread.*), which Kotlin 2 no longer has (see
 * BUILD-NOTES, "Practical route"). One extension property on Fragment per view id that ThreadFragment uses, with
 * the view's type, found in the fragment's view as the plugin did (the plugin's cache is left out).
 */
@file:Suppress("ObjectPropertyName")

package kotlinx.android.synthetic.main.fragment_thread

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melleria.and.R
import com.melleria.and.ui.home.views.MoreFriendsPlaceholderView

val Fragment.toolbar: Toolbar
    get() = view!!.findViewById(R.id.toolbar)

val Fragment.swipe_refresh: SwipeRefreshLayout
    get() = view!!.findViewById(R.id.swipe_refresh)

val Fragment.share_placeholder: MoreFriendsPlaceholderView
    get() = view!!.findViewById(R.id.share_placeholder)

val Fragment.recycler_view: RecyclerView
    get() = view!!.findViewById(R.id.recycler_view)

val Fragment.message: EditText
    get() = view!!.findViewById(R.id.message)

val Fragment.send_button: ImageView
    get() = view!!.findViewById(R.id.send_button)

val Fragment.empty_placeholder: TextView
    get() = view!!.findViewById(R.id.empty_placeholder)
