package enumerations

/**
 * The entries of an enum class as an immutable list, in declaration order.
 */
public interface EnumEntries<E : Enum<E>> : List<E>
