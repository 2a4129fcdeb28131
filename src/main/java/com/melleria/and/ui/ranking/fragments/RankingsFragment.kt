/*
 * Shows a user's rankings in a RecyclerView. The user arrives in arguments through newInstance.
 * onViewCreated builds the adapter from that user, and refresh fetches rankings and passes them to
 * the adapter, switching a loader on and off. onPause releases whatever request refresh last
 * stored.
 */
package com.melleria.and.ui.ranking.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melleria.and.R
import com.melleria.and.common.BaseFragment
import com.melleria.and.io.ApiManager
import com.melleria.and.io.RetrofitRx
import com.melleria.and.models.User
import com.melleria.and.ui.ranking.RankingActivity
import com.melleria.and.ui.ranking.adapters.RankingAdapter
import rx.Subscription

class RankingsFragment : BaseFragment() {

	private lateinit var mUser: User
	private lateinit var mAdapter: RankingAdapter

	private var mSubscription: Subscription? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A missing argument falls back to User(), and that object's id is then what the adapter
		// and refresh receive.
		mUser = arguments?.getParcelable("user") ?: User()

	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_rankings, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// A fixed size tells the RecyclerView that item changes do not change its own size.
		requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
		requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(view.context)

		mAdapter = RankingAdapter(view.context, mUser.id, mUser)
		// When the host is not a RankingActivity, as? yields null and the adapter gets no
		// listener.
		mAdapter.setListener(activity as? RankingActivity?)
		requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
	}

	override fun onResume() {
		super.onResume()
		(yonBaseActivity.supportActionBar)?.setTitle(R.string.ranking_ranking_title)
		// onResume runs after onViewCreated, so mAdapter is initialized here.
		mAdapter.updateInviteFriends(requireContext())
	}

	override fun onPause() {
		super.onPause()
		// refresh overwrites mSubscription, so only the latest request is released on pause.
		RetrofitRx.releaseSubscription(mSubscription)
	}

	/**
	 * The loader and the list are shown alternately, never together.
	 */
	private fun setLoading(loading: Boolean) {
		if (loading) {
			requireView().findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
			requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
		} else {
			requireView().findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
			requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
		}
	}

	/**
	 * This needs a live view, because setLoading calls requireView, which throws before
	 * onViewCreated or after the view is destroyed.
	 */
	fun refresh() {
		setLoading(true)
		val service = ApiManager.getYonService(requireContext())
		mSubscription = service.getRankings(mUser.id)
			.compose(RetrofitRx.prepareForUi())
			.subscribe({
				setLoading(false)
				// A null result becomes an empty list, so the adapter always receives a list.
				mAdapter.setModel(mUser, it ?: listOf())
			}, {
				// The loader is hidden on both paths before the result or the error is handled.
				setLoading(false)
				unknownError(it)
			})
	}

	companion object {
		fun newInstance(user: User): RankingsFragment {
			return RankingsFragment().apply {
				arguments = Bundle().apply {
					// The key must match the one read in onCreate.
					putParcelable("user", user)
				}
			}
		}
	}

}
