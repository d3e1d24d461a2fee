package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

/**
 * Shows interstitial and rewarded ads through the shared manager with no callback. When no manager
 * is stored, taps do nothing.
 */
class MainTest : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_test)

        findViewById<Button>(R.id.showInter)!!.setOnClickListener {
            CASTestActivity.manager?.showInterstitial(this@MainTest, null)
        }
        findViewById<Button>(R.id.showRewarded)!!.setOnClickListener {
            CASTestActivity.manager?.showRewardedAd(this@MainTest, null)
        }

        findViewById<Button>(R.id.nextActivity)?.setOnClickListener {
            Log.w("CAS","Go to next Activity!")
            // Each tap opens another copy of this screen on top of the current one, so ads can be
            // tested across activity changes.
            startActivity(Intent(this,MainTest::class.java))
        }
    }
}
