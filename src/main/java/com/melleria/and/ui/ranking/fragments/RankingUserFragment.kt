/*
 * A ranking detail fragment for one user. newInstance packs a User and a Ranking into arguments
 * under "user" and "ranking", and onCreate reads them back. When an argument is missing, onCreate
 * falls back to an empty User() or Ranking(). onResume sets the action bar title to a fixed
 * string.
 */
package com.melleria.and.ui.ranking.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.melleria.and.R
import com.melleria.and.common.BaseFragment
import com.melleria.and.models.Ranking
import com.melleria.and.models.User

class RankingUserFragment : BaseFragment() {

	private lateinit var mUser: User
	private lateinit var mRanking: Ranking

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// These keys must match the ones written in newInstance, or the defaults are used
		// silently.
		mUser = arguments?.getParcelable("user") ?: User()
		mRanking = arguments?.getParcelable("ranking") ?: Ranking()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_ranking_user, container, false)

	override fun onResume() {
		super.onResume()
		(yonBaseActivity.supportActionBar)?.title = "Test"
	}

	companion object {
		fun newInstance(user: User, ranking: Ranking) = RankingUserFragment().also {
			it.arguments = Bundle().apply {
				putParcelable("user", user)
				putParcelable("ranking", ranking)
			}
		}
	}

}
