/*
 * Lists ten test modes, whose ordinals follow this declaration order.
 */
package rennotix.android.pmz

enum class TestState {
    TEST_CATEGORY, TEST_CHUNK, EXAM, MARATHON, BLITZ, FAVOURITES,
    ULTRA_MARATHON, PRE_ANSWERED, TOP_MISTAKES, REVIEW_DUE
}
