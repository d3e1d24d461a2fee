// Stand-in for the myTarget SDK: the targeting of a request; gender 1 male, 2 female, -1 unspecified.
package com.my.target.common

class CustomParams {
    var age = 0
    var gender = -1
}
