/*
 * Lists the three variance kinds: invariant, in (consumer side) and out (producer side).
 */
package app.reflect

enum class Variance {
    INVARIANT,
    IN,
    OUT
}
