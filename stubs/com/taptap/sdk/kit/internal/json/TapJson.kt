/*
 * Stand-in for the TapTap SDK core (tap-core and its internal modules), a vendor SDK that is not
 * served by Maven Central. Written from the calls in this project only.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

/**
 * The JSON format shared by the TapTap modules.
 */
object TapJson {
    val json: Json = Json.Default
}
