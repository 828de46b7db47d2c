package util.comparison

/**
 * 浮点比较辅助。
 */
object FloatMath {
    /**
     * @param first 第一个数字。
     * @param other 其余待比较的数字。
     * @return 返回最大值。
     */
    fun maxOf(first: Float, vararg other: Float): Float {
        var max = first
        for (element in other) {
            // A NaN in any argument makes the result NaN. An empty other returns first.
            max = kotlin.math.max(max, element)
        }
        return max
    }
}
