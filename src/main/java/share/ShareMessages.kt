/*
 * Maps a result code to text: 0 keeps the message, -4 gives empty text, and every other code gets
 * a fixed notice.
 */
package share

object ShareMessages {
    @JvmStatic
    fun messageFor(code: Int, message: String?): String {
        return when (code) {
            0 -> message.orEmpty()
            -3 -> "未安装应用"
            -4 -> ""
            else -> "分享取消"
        }
    }
}
