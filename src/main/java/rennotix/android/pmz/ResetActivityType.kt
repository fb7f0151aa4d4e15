package rennotix.android.pmz

/**
 * Which reset ResetProgressActivity performs; passed as the RESET_TYPE extra.
 */
enum class ResetActivityType {
    RESET_PROGRESS, RESET_FAVOURITES
}
