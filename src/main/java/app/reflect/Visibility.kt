/*
 * Lists four visibility levels, from public through protected and internal to private.
 */
package app.reflect

enum class Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
