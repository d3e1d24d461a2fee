// Stand-in for the Start.io SDK: the flat banners, standard and medium rectangle.
package com.startapp.sdk.ads.banner.bannerstandard

import android.content.Context
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.adsbase.model.AdPreferences

open class BannerStandard(context: Context, prefs: AdPreferences, listener: BannerListener) :
    BannerBase(context, prefs, listener)
