/*
 * Splits a message template at its single placeholder and joins term names for the plain-text
 * description.
 */
package agreement.ui

/**
 * 统一处理多语言模板中的协议占位。
 */
internal object TemplateFormatter {
    /** 模板拆分得到的前缀与后缀。 */
    internal data class TemplateParts(val prefix: String, val suffix: String)

    /**
     * 按 %1$s 将模板拆成首尾，占位不存在时使用配置中的兜底文本。
     */
    fun splitTemplate(messageTemplate: String, fallbackPrefix: String, fallbackSuffix: String): TemplateParts {
        /**
         * Only the first occurrence counts. For example, "Read %1$s now" gives "Read " and " now",
         * and a template that is only the placeholder gives two empty strings.
         */
        val placeholderIndex = messageTemplate.indexOf("%1\$s")
        if (placeholderIndex < 0) {
            return TemplateParts(fallbackPrefix, fallbackSuffix)
        }

        return TemplateParts(
            prefix = messageTemplate.substring(0, placeholderIndex),
            suffix = messageTemplate.substring(placeholderIndex + "%1\$s".length)
        )
    }

    /**
     * 合并非空协议名，避免业务扩展协议名称为空时产生多余分隔符。
     */
    fun joinNonBlank(terms: List<String>, separator: String): String {
        // Example: ["A", " ", "B"] with ", " gives "A, B".
        return terms.filterNot { term -> term.isBlank() }.joinToString(separator)
    }
}
