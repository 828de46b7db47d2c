package push

/**
 * Outcome of a push request, as handed to a [ResultListener]. code is 0 on success; a negative
 * code names the failure (e.g. -4 no exact-alarm permission, -5 refused by the push SDK, -6
 * request threw).
 */
data class PushResult(
    val isSuccess: Boolean,
    val code: Int,
    val message: String?
)
