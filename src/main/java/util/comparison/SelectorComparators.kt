/*
 * Builds comparators that order objects by a sequence of selector functions. The first selector
 * whose values differ decides the order, and later selectors are consulted only on ties. Null
 * selector values sort before non-null ones.
 */
package util.comparison

import java.util.Comparator

/**
 * 字段选择器比较工具；用于构造多字段链式比较器。
 */
object SelectorComparators {
    /**
     * 构造多字段比较器。
     *
     * @param selectors 字段选择器集合。
     */
    fun <T> comparing(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
        // An empty selector list throws IllegalArgumentException here, when the comparator is
        // built, not when it is used.
        require(selectors.isNotEmpty())

        return Comparator { o1, o2 ->
            compareWithSelectors(selectors, o1, o2)
        }
    }

    /**
     * 按照字段选择器顺序比较两个对象。
     *
     * @param selectors 字段选择器集合。
     * @param o1 第一个对象。
     * @param o2 第二个对象。
     * @return 小于零、等于零或大于零。
     */
    private fun <T> compareWithSelectors(
        selectors: Array<out (T) -> Comparable<*>?>,
        o1: T,
        o2: T,
    ): Int {
        return compareChain(o1, o2, selectors)
    }

    /** 对可空 [Comparable] 做统一比较，空值小于非空值。 */
    fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
        // Reference equality short-circuits, which also covers both values being null.
        if (a === b) {
            return 0
        }

        if (a == null) {
            return -1
        }

        if (b == null) {
            return 1
        }

        // Because of the unchecked cast, values of incompatible types may throw ClassCastException
        // inside compareTo.
        @Suppress("UNCHECKED_CAST")
        return (a as Comparable<Any>).compareTo(b)
    }

    /** 按链式比较器逐个比较两个对象。 */
    private fun <T> compareChain(
        o1: T,
        o2: T,
        comparators: Array<out (T) -> Comparable<*>?>,
    ): Int {
        for (comparatorSelector in comparators) {
            @Suppress("UNCHECKED_CAST")
            val v1 = comparatorSelector(o1) as Comparable<Any>?

            @Suppress("UNCHECKED_CAST")
            val v2 = comparatorSelector(o2) as Comparable<Any>?

            val result = compareNullable(v1, v2)
            // Example: selectors (age, name) on (30, null) and (30, "A"): ages tie at 0, then null
            // against "A" gives -1.
            if (result != 0) return result
        }
        return 0
    }
}
