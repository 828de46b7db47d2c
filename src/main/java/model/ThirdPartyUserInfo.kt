package model

/**
 * Kotlin name of [PayResponse], the third-party account data returned with a login or binding.
 * An alias, so a Kotlin listener taking ThirdPartyUserInfo accepts what the Java side passes.
 */
typealias ThirdPartyUserInfo = PayResponse
