/*
 * Shows, for the one ad type passed in its arguments, buttons that load and show ads of that type,
 * the name of the last active mediation network, and a list of mediation entries drawn by
 * MediationRecyclerViewAdapter. newInstance stores the type's ordinal in the arguments and
 * onCreate reads it back, so the type is known before onCreateView picks the button handlers and
 * where toasts appear. The fragment joins the shared manager's load events while its view is built
 * and leaves them in onDestroy. It also serves as the show callback for interstitial and rewarded
 * ads and as the banner's listener, and reports every event through logs, toasts or a reward
 * dialog.
 */
package com.cleversolutions.ads.testsuit

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASHandler

/**
 * A fragment showing the mediation list and actions for one ad type.
 */
class MediationFragment : Fragment(), AdCallback, AdLoadCallback {

    /**
     * Stays None until onCreate reads the arguments; with None the when in onCreateView wires up
     * no buttons at all.
     */
    private var type: AdType = AdType.None
    private var typeFlag: Int = 0

    /**
     * Where load toasts appear: CENTER by default, TOP for Rewarded and BOTTOM for Banner, as set
     * in onCreateView.
     */
    private var toastGravity = Gravity.CENTER

    private var lastInfoView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The stored value is the ordinal written by newInstance, and an ordinal outside
            // AdType.values() throws here.
            type = AdType.values()[it.getInt(TYPE_VALUE)]
        }
        typeFlag = type.toFlag()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mediation_list, container, false)
        val showAction = view.findViewById<Button>(R.id.showAction)!!
        when (type) {
            AdType.Interstitial -> {
                showAction.setOnClickListener {
                    CASTestActivity.manager?.let {
                        // A tap does nothing when no ad is ready; the load toasts are the only
                        // report of why.
                        if (it.isAdReady(type))
                            it.showInterstitial(requireActivity(), this)
                    }
                }
                view.findViewById<Button>(R.id.loadAction)!!.setOnClickListener {
                    CASTestActivity.manager?.loadInterstitial()
                }
            }
            AdType.Rewarded -> {
                showAction.setOnClickListener {
                    CASTestActivity.manager?.let {
                        if (it.isAdReady(type))
                            it.showRewardedAd(requireActivity(), this)
                    }
                }
                view.findViewById<Button>(R.id.loadAction)!!.setOnClickListener {
                    CASTestActivity.manager?.loadRewardedVideo()
                }
                toastGravity = Gravity.TOP
            }
            AdType.Banner -> {
                toastGravity = Gravity.BOTTOM
                view.findViewById<Button>(R.id.loadAction)!!.setOnClickListener {
                    CASTestActivity.banner?.loadNextAd()
                }
                // Banner events such as shown, clicked and closed come to this fragment through
                // the listener, since banners have no show call.
                CASTestActivity.banner?.setListener(this)
                showAction.setOnClickListener { CASTestActivity.banner?.setVisibility(View.VISIBLE) }
                // The hide button is looked up optionally and made visible only for banners.
                view.findViewById<Button>(R.id.hideAction)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener { CASTestActivity.banner?.setVisibility(View.GONE) }
                }
            }
            else -> {
            }
        }
        lastInfoView = view.findViewById(R.id.lastActiveInfo)
        updateLastInfo()

        val list = view.findViewById<RecyclerView>(R.id.list)!!
        // Set the adapter
        with(list) {
            layoutManager = LinearLayoutManager(this@MediationFragment.context) // Orentation is Vertical
            adapter = MediationRecyclerViewAdapter(type)
        }
        // Pairs with the removal in onDestroy, so load events for this fragment stop once it is
        // destroyed.
        CASTestActivity.manager?.onAdLoadEvent?.add(this)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        CASTestActivity.manager?.onAdLoadEvent?.remove(this)
    }

    private fun updateLastInfo() {
        // Posted to the main thread because the ad callbacks that call this may arrive on another
        // thread; a null or empty name shows Not found.
        CASHandler.main {
            val mediation = CASTestActivity.manager?.getLastActiveMediation(type)
            lastInfoView?.text = if (mediation.isNullOrEmpty()) "Not found" else mediation
        }
    }

    override fun onShown(ad: AdStatusHandler) {
        Log.w("CAS Debugger", "${type.name} Menu Callback shown")

        Toast.makeText(context, "${type.name} Ad shown", Toast.LENGTH_SHORT).show()
        // A shown ad can change the last active mediation, so the label is read again.
        updateLastInfo()
    }

    override fun onShowFailed(message: String) {
        Log.e("CAS Debugger", "${type.name} Menu Callback show failed: $message")

        Toast.makeText(context, "${type.name} Ad show failed: $message", Toast.LENGTH_SHORT).show()
    }

    override fun onClicked() {
        Log.w("CAS Debugger", "${type.name} Menu Callback clicked")
        Toast.makeText(context, "${type.name} Ad clicked", Toast.LENGTH_SHORT).show()
    }


    override fun onComplete() {
        // The reward can arrive after the fragment has been detached, with no context to show in.
        val dialogBuilder = AlertDialog.Builder(context ?: return)
        dialogBuilder.setPositiveButton("ok") { d, _ ->
            d.dismiss()
        }
        dialogBuilder.setTitle("Video Rewarded")
        dialogBuilder.setMessage("You have been rewarded")
        // Not cancelable, so only the ok button closes the reward notice.
        dialogBuilder.setCancelable(false)
        dialogBuilder.create().show()
    }

    override fun onClosed() {
        Log.w("CAS Debugger", "${type.name} Menu Callback closed")
        context?.let {
            Toast.makeText(it, "${type.name} Ad closed", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAdLoaded(adType: AdType) {
        // Load events for every ad type arrive here, and only those of this fragment's type
        // produce a toast.
        if (adType == type)
            CASHandler.main {
                val message = "${adType.name} Loaded"
                Log.w("CAS", message)
                val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
                toast.setGravity(toastGravity, 0, 0)
                toast.show()
            }
    }

    override fun onAdFailedToLoad(adType: AdType, error: String?) {
        if (adType == type)
            CASHandler.main {
                val message = "${adType.name} Load Failed: $error"
                Log.w("CAS", message)
                val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
                toast.setGravity(toastGravity, 0, 0)
                // toast.view can be null for plain text toasts on newer Android versions; then the
                // red tint is skipped and only the text and gravity apply.
                toast.view?.background?.setColorFilter(
                        resources.getColor(android.R.color.holo_red_dark),
                        PorterDuff.Mode.SRC_IN
                )
                toast.show()
            }
    }

    companion object {

        const val TYPE_VALUE = "adType"

        /**
         * Create the fragment through this rather than the constructor, since onCreate takes the
         * ad type only from the arguments.
         */
        @JvmStatic
        fun newInstance(adType: AdType) =
                MediationFragment().apply {
                    arguments = Bundle().apply {
                        // The ordinal is stored, so onCreate maps it back through AdType.values().
                        putInt(TYPE_VALUE, adType.ordinal)
                    }
                }
    }
}
