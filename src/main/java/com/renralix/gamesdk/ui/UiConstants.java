/*
 * Declares a final class with no members.
 */
package com.renralix.gamesdk.ui;

public final class UiConstants {
}
