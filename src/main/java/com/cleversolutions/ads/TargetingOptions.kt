package com.cleversolutions.ads

import android.location.Location

/**
 * User targeting that adapters put into their requests.
 * Age 0 is unset; gender 0 unknown, 1 male, 2 female.
 */
class TargetingOptions {
    var age = 0
    var gender = 0
    var location: Location? = null
}
