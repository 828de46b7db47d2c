/*
 * Empty public final class with no declared members; it cannot be subclassed.
 */
package com.renralix.gamesdk.ui;

public final class UiStubG {
}
