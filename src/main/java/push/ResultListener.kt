package push

/**
 * Receives the outcome of one local-notification request.
 */
fun interface ResultListener {
    fun onResult(result: PushResult)
}
