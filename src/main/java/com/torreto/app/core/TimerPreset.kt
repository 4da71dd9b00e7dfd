/*
 * Lists the selectable timer lengths in minutes, marking which ones need Pro; fromMinutes maps a
 * stored minute value back to a preset.
 */
package com.torreto.app.core

enum class TimerPreset(val minutes: Int, val isPro: Boolean) {
    FIVE(5, isPro = false),
    TEN(10, isPro = false),
    FIFTEEN(15, isPro = false),
    TWENTY(20, isPro = false),
    THIRTY(30, isPro = true),
    FORTY_FIVE(45, isPro = true),
    SIXTY(60, isPro = true),
    NINETY(90, isPro = true),
    ONE_TWENTY(120, isPro = true);

    companion object {
        val DEFAULT = TEN

        /**
         * An unmatched value, such as 25, falls back to TEN.
         */
        fun fromMinutes(min: Int): TimerPreset =
            entries.firstOrNull { it.minutes == min } ?: DEFAULT
    }
}
