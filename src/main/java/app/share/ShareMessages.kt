/*
 * Passes the code and provider text to share.ShareMessages.messageFor unchanged.
 */
package app.share

import share.ShareMessages.messageFor

object ShareMessages {
    fun toShareMessage(code: Int, providerMessage: String?): String = messageFor(code, providerMessage)
}
