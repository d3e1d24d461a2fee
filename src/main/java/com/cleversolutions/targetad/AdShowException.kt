package com.cleversolutions.targetad

/**
 * Thrown by an agent that cannot show its ad.
 */
class AdShowException(message: String) : Exception(message)
