package share

/**
 * Callback for share results.
 */
interface ShareCallback {
    /**
     * message may be null. ShareMessages.messageFor turns it into "" when code is 0.
     */
    fun onResult(code: Int, message: String?)
}
