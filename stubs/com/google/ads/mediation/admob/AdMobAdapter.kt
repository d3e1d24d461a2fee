// Stand-in for the Google Mobile Ads SDK: the class that keys the AdMob network extras of a request.
package com.google.ads.mediation.admob

class AdMobAdapter
