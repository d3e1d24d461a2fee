// Stand-in for the myTarget SDK: the version that the adapter reads by reflection.
package com.my.target.common

object MyTargetVersion {
    const val VERSION = "5.13.1"
}
