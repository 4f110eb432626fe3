package season

/** The seasons of a landscape. */
class SeasonModel {
    enum class Season(val id: String) {
        /**
         * Ids are the lower-case names.
         */
        WINTER("winter"), NAKED("naked"), SPRING("spring"), SUMMER("summer"), AUTUMN("autumn")
    }
}
