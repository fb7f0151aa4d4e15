package rennotix.android.pmz

/**
 * Declaration order fixes each ordinal, so inserting entries shifts later ones.
 */
enum class SectionRowItemType {
    EXAM,
    MARATHON,
    BLITZ,
    ALL_QUESTIONS, // Все вопросы
    FAVOURITES, // Избранное
    DOWNLOAD,
    PAYMENT,
    TOP_MISTAKES,
    ULTRA_MARATHON, // Ультра марафон
    REVIEW_DUE,
    STUDY
}
