/*
 * Holds a shared, nullable set of login rules that starts as null.
 */
package app.login.settings

import values.ValueHolder
import values.ValueHolders

object LoginRuleSets {
    val ruleSets: ValueHolder<Set<LoginRule>?> = ValueHolders.withDefault { null }
}
