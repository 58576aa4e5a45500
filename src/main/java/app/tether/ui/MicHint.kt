package app.tether.ui

/**
 * @property isWarning whether the hint is shown as a warning.
 */
enum class MicHint(val isWarning: Boolean) {
    /**
     * Only AUTO_UNAVAILABLE and MUTE_BLOCKED are shown as warnings.
     */
    AUTO_UNAVAILABLE(true), AUTO(false), MUTE_BLOCKED(true), MUTE_ON(false), OPEN(false)
}
