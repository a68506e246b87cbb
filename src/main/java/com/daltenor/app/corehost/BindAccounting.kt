package com.daltenor.app.corehost

/**
 * Decision logic for desired-bind connectivity accounting, kept apart from the thread and socket
 * handling so it can be tested on its own.
 *
 *   - [Outcome.HELLO_TIMEOUT] : the handshake result is indeterminate. Counted as a streak; a single
 *     timeout does not count, a second one in a row does.
 *   - [Outcome.FAILED] : always counts. It never resets an existing streak; only a clean OK clears it.
 *   - [Outcome.OK] : a clean handshake. Clears the streak and does not count.
 */
class BindAccounting {
    enum class Outcome { OK, HELLO_TIMEOUT, FAILED }

    private var helloTimeoutsInARow = 0

    /**
     * @return `true` when the outcome counts: on every `FAILED`, and on the second (or further)
     *   consecutive `HELLO_TIMEOUT`. `OK` resets the streak and returns `false`.
     */
    @Synchronized
    fun counts(outcome: Outcome): Boolean = when (outcome) {
        // Pre-increment makes the first timeout 1 (not counted) and the second 2 (counted); every
        // further timeout counts until OK.
        Outcome.HELLO_TIMEOUT -> if (++helloTimeoutsInARow > 1) true else false
        Outcome.OK -> {
            helloTimeoutsInARow = 0
            false
        }
        // The streak is left as is, so a timeout after a failure still continues any earlier run.
        Outcome.FAILED -> true
    }
}
