package com.cleversolutions.ads

/**
 * A load error of an App Open ad.
 */
class AdError(val code: Int, val message: String?)
