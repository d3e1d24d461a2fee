// Stand-in for the Start.io SDK: the 3D banner, shown as the same plain view as the flat ones.
package com.startapp.sdk.ads.banner.banner3d

import android.content.Context
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.adsbase.model.AdPreferences

class Banner3D(context: Context, prefs: AdPreferences, listener: BannerListener) :
    BannerBase(context, prefs, listener)
