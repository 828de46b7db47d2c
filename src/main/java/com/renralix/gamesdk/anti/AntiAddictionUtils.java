/*
 * Empty final holder class with no members, state or behavior.
 */
package com.renralix.gamesdk.anti;

public final class AntiAddictionUtils {
}
