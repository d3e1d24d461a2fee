package com.cleversolutions.ads.testsuit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment

/**
 * A dialog that shows an interstitial or a rewarded ad of the manager held by CASTestActivity, as
 * MainTest does from another screen.
 */
class TestFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_main_test, container, false)
        view.findViewById<Button>(R.id.showInter)!!.setOnClickListener {
            // Does nothing when no manager is held. No callback is passed, as in MainTest.
            CASTestActivity.manager?.showInterstitial(requireActivity(), null)
        }
        view.findViewById<Button>(R.id.showRewarded)!!.setOnClickListener {
            CASTestActivity.manager?.showRewardedAd(requireActivity(), null)
        }
        // The dialog stays on the screen that opened it.
        view.findViewById<Button>(R.id.nextActivity)?.visibility = View.GONE
        return view
    }
}
