/*
 * Holds the headline and tap hint picked for one lockout.
 */
package com.torreto.app.overlay

internal data class LockoutCopy(val headline: String, val tapHint: String)
