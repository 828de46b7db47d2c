/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

/**
 * A new random id that ties together the log events of one call.
 */
fun generateSessionId(): String = UUID.randomUUID().toString()
