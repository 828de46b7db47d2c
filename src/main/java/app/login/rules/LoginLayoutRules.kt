/*
 * Turns a tree node's config flags into layout results sent to a ResultSink. applyPrimaryLayout
 * sizes a container: it emits a size entry as it is, or lays out the enabled children under a
 * spread entry as one column or one row. applySecondaryLayout places one child. It emits any
 * offset entry and, under a parent with a spread entry, the child's index in that column or row,
 * ranked by timeSyncSecond among the enabled siblings. Both call isNarrowSpread on the same set of
 * enabled children, so a container and its children agree on the direction.
 */
package app.login.rules

import geometry.Measure
import geometry.PointFactory
import nodes.AccountState
import nodes.ConfigKeys
import nodes.ConfigLookup
import nodes.SizeInfo
import nodes.TreeNode
import results.ResultSink
import kotlin.math.abs

object LoginLayoutRules {

    /**
     * Passed as the default argument of flags().get in applySecondaryLayout; DefaultFalseSecond
     * plays the same part in toLayoutOffset.
     */
    private object DefaultFalseFirst : () -> Boolean {
        override fun invoke(): Boolean = false
    }

    private object DefaultFalseSecond : () -> Boolean {
        override fun invoke(): Boolean = false
    }

    /**
     * Sums the distances between neighbouring nodes and compares their two components.
     *
     * @param nodes The nodes in order.
     * @return Returns true for fewer than two nodes, or when the summed height differences
     * are smaller than the summed width differences.
     */
    private fun isNarrowSpread(nodes: List<TreeNode>): Boolean {
        if (nodes.size < 2) {
            return true
        }

        // n nodes give n - 1 entries, each holding the absolute width and height gaps between two
        // neighbouring packed positions.
        val differences = mutableListOf<Measure>()
        if (nodes.isNotEmpty()) {
            var previousNode = nodes[0]
            for (i in 1 until nodes.size) {
                val currentNode = nodes[i]
                val dx = abs(
                    previousNode.position().packed().width() - currentNode.position().packed().width()
                )
                val dy = abs(
                    previousNode.position().packed().height() - currentNode.position().packed().height()
                )
                differences.add(PointFactory.create(dx, dy))
                previousNode = currentNode
            }
        }

        // Folds the gaps together with Measure's + operator.
        val totalDifference = when (differences.size) {
            1 -> differences.first()
            0 -> throw UnsupportedOperationException("Empty collection can't be reduced.")
            else -> {
                var accumulator: Measure = differences.first()
                for (index in 1..differences.lastIndex) {
                    accumulator = accumulator + differences[index]
                }
                accumulator
            }
        }

        // Ties return false. For nodes packed at (0, 0) and (10, 2) the only gap is (10, 2); 2 <
        // 10, so callers put the nodes in one column.
        return totalDifference.height() < totalDifference.width()
    }

    /**
     * Checks whether the node's flags hold a size entry or a spread entry.
     *
     * @param node The node to check.
     * @return Returns true if either entry is present.
     */
    fun isPhoneOrAccountEnabled(node: TreeNode): Boolean {
        // A true result does not promise output from applyPrimaryLayout, because a spread entry
        // with no enabled children emits nothing.
        val dimensions = ConfigLookup.find(node.flags(), ConfigKeys.sizeKey)
        if (dimensions != null) {
            return true
        }
        val accountState = ConfigLookup.find(node.flags(), ConfigKeys.spreadKey)
        return accountState != null
    }

    /**
     * Zero is in range; only a negative width or height counts.
     */
    private fun isOutOfRange(svInt: SizeInfo): Boolean {
        var result = false
        var condition = svInt.width() < 0
        if (!condition) {
            condition = svInt.height() < 0
        }
        if (condition) {
            result = true
        }
        return result
    }

    /**
     * Emits at most one SingleResult. A size entry wins over a spread entry and is emitted
     * unchanged.
     */
    fun applyPrimaryLayout(node: TreeNode, resultSink: ResultSink) {
        val primaryDimension = ConfigLookup.find(node.flags(), ConfigKeys.sizeKey)
        if (primaryDimension != null) {
            resultSink.emit(primaryDimension.toLayoutSize())
            return
        }
        // Without a spread entry nothing is collected, so the empty check below returns without
        // emitting.
        val secondaryAccountState = ConfigLookup.find(node.flags(), ConfigKeys.spreadKey)
        val activeSubNodes = mutableListOf<TreeNode>()
        if (secondaryAccountState != null) {
            val childNodes = node.children()
            for (idx in 0 until childNodes.size) {
                val subNode = childNodes[idx]
                if (subNode.flags().contains(ConfigKeys.enabledKey)) {
                    activeSubNodes.add(subNode)
                }
            }
        }
        val isEmpty = activeSubNodes.isEmpty()
        if (isEmpty) {
            return
        }
        // Narrow gives 1 column and n rows, otherwise n columns and 1 row; three enabled children
        // in a narrow spread emit of(1, 3, false, 0).
        val isNarrow = isNarrowSpread(activeSubNodes)
        val columnCount = if (isNarrow) 1 else activeSubNodes.size
        val rowCount = if (isNarrow) activeSubNodes.size else 1
        val background = false
        val gravity = 0
        resultSink.emit(ResultSink.SingleResult.of(columnCount, rowCount, background, gravity))
    }

    fun applySecondaryLayout(node: TreeNode, resultSink: ResultSink) {
        // The offset pair does not end the method, so one child may emit both an offset pair and a
        // placement pair.
        val offsetInfo = ConfigLookup.find(node.flags(), ConfigKeys.offsetKey)
        if (offsetInfo != null) {
            resultSink.emitPair(offsetInfo.toLayoutOffset(node))
        }
        val parentNode = node.parent() ?: return
        val accountCondition = ConfigLookup.find(parentNode.flags(), ConfigKeys.spreadKey)
        if (accountCondition != null) {
            val dimensions = ConfigLookup.find(parentNode.flags(), ConfigKeys.sizeKey)
            // A parent size entry stops placement only when one of its components is negative.
            if (dimensions != null && isOutOfRange(dimensions)) {
                return
            }
            if (!node.flags().contains(ConfigKeys.enabledKey)) {
                return
            }
            // Counts the enabled siblings placed before this node.
            var layoutSecond = 0
            val siblings = mutableListOf<TreeNode>()
            val parentChildren = parentNode.children()
            for (idx in 0 until parentChildren.size) {
                val siblingNode = parentChildren[idx]
                if (siblingNode.flags().contains(ConfigKeys.enabledKey)) {
                    siblings.add(siblingNode)
                    // The test is strict, so the node never counts itself and equal timeSyncSecond
                    // values share a rank. Siblings at 5, 2 and 9, with this node at 5, give
                    // layoutSecond 1.
                    if (siblingNode.account().timeSyncSecond() < node.account().timeSyncSecond()) {
                        layoutSecond++
                    }
                }
            }
            if (siblings.isEmpty()) {
                return
            }
            val isNarrow = isNarrowSpread(siblings)
            // For a narrow spread the rank goes in the third argument, the firstHeight slot in
            // toLayoutOffset's order; otherwise it goes in the first, the firstWidth slot. This
            // matches applyPrimaryLayout's single column or row: rank 1 gives of(0, 1, 1, 1, ...)
            // or of(1, 1, 0, 1, ...).
            val layoutFirst = if (isNarrow) 0 else layoutSecond
            val layoutThird = 1
            val layoutFourth = 0
            val layoutFifth = 1
            val fillSpace = false
            val isCentered = node.flags().get(ConfigKeys.enabledKey, DefaultFalseFirst)
            val finalResult = ResultSink.PairResult.of(
                layoutFirst,
                layoutThird,
                if (isNarrow) layoutSecond else layoutFourth,
                layoutFifth,
                fillSpace,
                isCentered
            )
            if (finalResult != null) {
                resultSink.emitPair(finalResult)
            }
        }
    }

    private fun SizeInfo.toLayoutSize(): ResultSink.SingleResult {
        val widthValue = width()
        val heightValue = height()
        val fillSpace = false
        val zeroGravity = 0
        return ResultSink.SingleResult.of(widthValue, heightValue, fillSpace, zeroGravity)
    }

    private fun AccountState.toLayoutOffset(childNode: TreeNode): ResultSink.PairResult {
        val firstWidth = firstWidth()
        val firstHeight = firstHeight()
        val secondWidth = secondWidth()
        val secondHeight = secondHeight()
        val fillSpace = false
        val isCentered = childNode.flags().get(ConfigKeys.enabledKey, DefaultFalseSecond)
        return ResultSink.PairResult.of(
            firstWidth,
            secondWidth,
            firstHeight,
            secondHeight,
            fillSpace,
            isCentered
        )
    }
}
