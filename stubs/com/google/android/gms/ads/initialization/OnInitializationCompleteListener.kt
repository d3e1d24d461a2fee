// Stand-in for the Google Mobile Ads SDK: the end of its initialization.
package com.google.android.gms.ads.initialization

interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus?)
}
