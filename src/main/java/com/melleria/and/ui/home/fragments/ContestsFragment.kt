/*
 * A Flutter-backed contests fragment, built through withCachedEngine. That method returns a
 * builder bound to ContestsFragment and to the cached engine with the given id, so the built
 * fragment is this subclass rather than a plain FlutterFragment.
 */
package com.melleria.and.ui.home.fragments

import com.melleria.and.common.YonFlutterFragment
import io.flutter.embedding.android.FlutterFragment

class ContestsFragment : YonFlutterFragment() {
    companion object {
        fun withCachedEngine(engine: String): FlutterFragment.CachedEngineFragmentBuilder {
            return Builder(engine)
        }

        private class Builder(engine: String) : FlutterFragment.CachedEngineFragmentBuilder(ContestsFragment::class.java, engine)
    }
}
