/*
 * Empty final class with no fields, methods or behavior.
 */
package com.renralix.gamesdk.ui;

public final class ReservedTypeA {
}
