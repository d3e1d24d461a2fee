package com.cleversolutions.internal

/**
 * Status of a mediation agent. The ordinals are the codes that the waterfall logs and the plugin
 * bridge reports.
 */
enum class AgentStatus {
    /** Ready for a request, or holding a loaded ad */
    Idle,
    Loading,
    Timeout,
    Error,
    /** The network failed to initialize; the agent is created again once it does */
    InitFailed,
    /** No adapter of the network is in the build */
    NotFound,
    NotSupportedType,
    /** Waiting for the network to initialize */
    Pending,
    Ignored,
    /** Level 0 or below: never requested */
    Disabled,
    /** Manual loading mode: the wait after an error ended; loads again on the next request */
    ErrorDone,
    Skipped,
    WrongSize
}
