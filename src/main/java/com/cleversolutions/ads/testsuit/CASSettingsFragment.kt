/*
 * Builds a settings screen whose controls read and write the global CAS settings, plus the
 * mediation manager and banner view exposed by CASTestActivity. Each control is seeded from the
 * current value when the view is created, then its listener writes every change straight back, so
 * the fragment keeps no state of its own. Two nested listener classes turn typed intervals and
 * spinner positions into setting changes. The remaining buttons open other screens or close the
 * host activity.
 */
package com.cleversolutions.ads.testsuit

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS

class CASSettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_casmenu, container, false)
        // isChecked is set before the listener is attached, so seeding the switch does not write
        // the value back to the settings.
        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.apply {
            isChecked = CAS.getSettings().debugMode
            setOnCheckedChangeListener { _, checked ->
                CAS.getSettings().debugMode = checked
            }
        }
        view.findViewById<SwitchCompat>(R.id.switchMute)?.apply {
            isChecked = CAS.getSettings().mutedAdSounds
            setOnCheckedChangeListener { _, checked ->
                CAS.getSettings().mutedAdSounds = checked
            }
        }
        // The banner refresh and interstitial interval fields share IntervalWatcher; its flag
        // picks the target, false for banner and true for interstitial.
        view.findViewById<EditText>(R.id.editBannerRefresh)?.apply {
            setText(CAS.getSettings().bannerRefreshInterval.toString())
            addTextChangedListener(IntervalWatcher(this, false))
        }
        view.findViewById<EditText>(R.id.editInterInterval)?.apply {
            setText(CAS.getSettings().interstitialInterval.toString())
            addTextChangedListener(IntervalWatcher(this, true))
        }
        view.findViewById<AppCompatSpinner>(R.id.bannerSize)?.apply {
            // List order must match the when branches in ItemSelector: position 0 is Standard, and
            // 1 to 4 are Adaptive, Smart, Leaderboard and MREC.
            val sizeList = mutableListOf("Standard", "Adaptive", "Smart", "Leaderboard", "MREC")
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                sizeList
            )
            onItemSelectedListener = ItemSelector(true)
        }
        view.findViewById<AppCompatSpinner>(R.id.managerMode)?.apply {
            // The labels must stay in loadingMode order, because the position is stored as the
            // mode itself: selecting "Optimal" at position 2 writes loadingMode = 2, and
            // setSelection reads it back the same way.
            adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf("FastestRequests", "FastRequests", "Optimal", "HighPerformance", "HighestPerformance", "Manual")
            )
            setSelection(CAS.getSettings().loadingMode)
            onItemSelectedListener = ItemSelector(false)
        }

        view.findViewById<Button>(R.id.openNextActivity)?.setOnClickListener {
            // Nothing happens if the fragment is no longer attached to an activity.
            getLifecycleActivity()?.let {
                val intent = Intent(it, MainTest::class.java)
                Log.w("CAS", "Go to next Activity!")
                it.startActivity(intent)
            }
        }
        view.findViewById<Button>(R.id.exitApp)?.setOnClickListener {
            getLifecycleActivity()?.finish()
        }
        view.findViewById<Button>(R.id.openTestFragment)?.setOnClickListener {
            // TestFragment is shown as a dialog with this fragment as its target, using request
            // code 300. The !! on fragmentManager requires the fragment to be attached.
            TestFragment().run {
                setTargetFragment(this@CASSettingsFragment, 300)
                show(this@CASSettingsFragment.fragmentManager!!, "fragment_edit_name")
            }
        }
        view.findViewById<Button>(R.id.openTestActivity)?.setOnClickListener {
            // The current activity is finished, and then a fresh CASTestActivity is started from
            // the application context with CLEAR_TOP.
            requireActivity().finish()
            requireActivity().run {
                startActivity(Intent(requireContext().applicationContext,
                    CASTestActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
            }
        }
        view.findViewById<SwitchCompat>(R.id.switchBannerEnabled)?.apply {
            // The manager is reached through a weak reference. When it is absent, the switch shows
            // off and toggling it does nothing.
            isChecked = CASTestActivity.manager?.isEnabled(AdType.Banner) ?: false
            setOnCheckedChangeListener { _, checked ->
                CASTestActivity.manager?.setEnabled(AdType.Banner, checked)
            }
        }
        view.findViewById<SwitchCompat>(R.id.switchInterEnabled)?.apply {
            isChecked = CASTestActivity.manager?.isEnabled(AdType.Interstitial) ?: false
            setOnCheckedChangeListener { _, checked ->
                CASTestActivity.manager?.setEnabled(AdType.Interstitial, checked)
            }
        }
        view.findViewById<SwitchCompat>(R.id.switchRewardedEnabled)?.apply {
            isChecked = CASTestActivity.manager?.isEnabled(AdType.Rewarded) ?: false
            setOnCheckedChangeListener { _, checked ->
                CASTestActivity.manager?.setEnabled(AdType.Rewarded, checked)
            }
        }

        return view
    }

    /**
     * Parses the field after each edit and stores the number of seconds in the setting that
     * isInter selects.
     */
    private class IntervalWatcher(val view: EditText, val isInter: Boolean) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            try {
                // The watched EditText is read, not the s argument. Empty or non-numeric text such
                // as "" or "3a" throws, and the catch swallows it, so the setting keeps its last
                // valid value. Text "30" writes 30.
                val sec = view.text.toString().toInt()
                if (isInter)
                    CAS.getSettings().interstitialInterval = sec
                else
                    CAS.getSettings().bannerRefreshInterval = sec
            } catch (ign: Throwable) {
            }
        }
    }

    /**
     * Shared by both spinners. With isBanner true it maps the position to a size for the shared
     * banner view; otherwise it stores the position as loadingMode.
     */
    private class ItemSelector(val isBanner: Boolean) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (isBanner) {
                parent ?: return
                // For example, position 3 gives LEADERBOARD. Position 0, and any position outside
                // 1 to 4, falls back to BANNER. If no banner view is stored, nothing changes.
                CASTestActivity.banner?.setSize(when (position) {
                    1 -> AdSize.getAdaptiveBannerInScreen(parent.context)
                    2 -> AdSize.getSmartBanner(parent.context)
                    3 -> AdSize.LEADERBOARD
                    4 -> AdSize.MEDIUM_RECTANGLE
                    else -> AdSize.BANNER
                })
            } else {
                CAS.getSettings().loadingMode = position
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

    }
}
