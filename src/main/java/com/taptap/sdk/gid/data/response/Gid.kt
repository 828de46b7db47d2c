/*
 * Serializable response holding a single string id for kotlinx.serialization.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.Serializable

@Serializable
data class Gid(val id: String)
