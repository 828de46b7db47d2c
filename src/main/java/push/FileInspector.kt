package push

/**
 * Push configuration handed to [BamBooCore.init]: the push vendor's app key and secret, and
 * whether the SDK runs in the development environment.
 */
data class FileInspector(
    val appKey: String,
    val appSecret: String,
    val isDebug: Boolean
)
