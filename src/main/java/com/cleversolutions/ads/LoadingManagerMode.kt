package com.cleversolutions.ads

/**
 * Loading modes; [AdsSettings.loadingMode] holds the ordinal. [Manual] loads only on request.
 */
enum class LoadingManagerMode {
    FastestRequests,
    FastRequests,
    Optimal,
    HighPerformance,
    HighestPerformance,
    Manual
}
