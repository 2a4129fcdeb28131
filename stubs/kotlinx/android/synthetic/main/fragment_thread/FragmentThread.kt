/*
 * Stand-in for the synthetic view accessors that the Kotlin Android Extensions compiler plugin generated for
 * layout fragment_thread (kotlinx.android.synthetic.main.fragment_thread.*), which Kotlin 2 no longer has. One extension property on Fragment per view id that ThreadFragment uses, with
 * the view's type, found in the fragment's view as the plugin did, and kept as the plugin's cache kept it: the first
 * view found for an id, until the fragment has a new view (the thread rows also hold views with id "message").
 */
@file:Suppress("ObjectPropertyName")

package kotlinx.android.synthetic.main.fragment_thread

import android.util.SparseArray
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melleria.and.R
import com.melleria.and.ui.home.views.MoreFriendsPlaceholderView

/** The views found so far, kept in a tag of the fragment's view (any app id serves as the tag key). */
@Suppress("UNCHECKED_CAST")
private fun <T : View> Fragment.cached(id: Int): T {
    val root = view!!
    val views = root.getTag(R.id.recycler_view) as SparseArray<View>?
        ?: SparseArray<View>().also { root.setTag(R.id.recycler_view, it) }
    return (views.get(id) ?: root.findViewById<View>(id).also { views.put(id, it) }) as T
}

val Fragment.toolbar: Toolbar
    get() = cached(R.id.toolbar)

val Fragment.swipe_refresh: SwipeRefreshLayout
    get() = cached(R.id.swipe_refresh)

val Fragment.share_placeholder: MoreFriendsPlaceholderView
    get() = cached(R.id.share_placeholder)

val Fragment.recycler_view: RecyclerView
    get() = cached(R.id.recycler_view)

val Fragment.message: EditText
    get() = cached(R.id.message)

val Fragment.send_button: ImageView
    get() = cached(R.id.send_button)

val Fragment.empty_placeholder: TextView
    get() = cached(R.id.empty_placeholder)
