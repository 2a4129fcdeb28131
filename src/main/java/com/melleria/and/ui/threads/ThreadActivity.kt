/*
 * A screen that shows one thread by hosting a ThreadFragment in the shared fragment container.
 * Start packs the thread id, title and optional color into intent extras, and onCreate reads them
 * back under the same keys to build the fragment on first creation only.
 */
package com.melleria.and.ui.threads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import com.melleria.and.R
import com.melleria.and.common.YonBaseActivity
import com.melleria.and.ui.threads.fragments.ThreadFragment

class ThreadActivity : YonBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment)
        // A recreated screen keeps the fragment its manager restored.
        if (savedInstanceState != null) return

        // Missing id or title become empty strings, while a missing color stays null and is passed
        // on as null.
        val threadId = intent?.getStringExtra(EXTRA_THREAD_ID) ?: ""
        val threadTitle = intent?.getStringExtra(EXTRA_TITLE) ?: ""
        val threadColor = intent?.getStringExtra(EXTRA_COLOR)
        val fragment = ThreadFragment.newInstance(threadId, threadTitle, threadColor)
        // Replace puts the new fragment into the container on first creation only, since a
        // restored screen returns above.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so the menu stays empty.
        return true
    }

    companion object {

        //region: Constants
        private const val EXTRA_THREAD_ID = "EXTRA_THREAD_ID"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_COLOR = "EXTRA_COLOR"
        //endregion

        //region: Start

        fun start(context: Context, threadId: String, title: String, color: String? = null) {
            // These keys must match the ones onCreate reads, and a null color is stored and later
            // read back as null.
            val intent = Intent(context, ThreadActivity::class.java)
            intent.putExtra(EXTRA_THREAD_ID, threadId)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_COLOR, color)
            context.startActivity(intent)
        }
        //endregion
    }
}
