package net.welvito.cloudhundeschisstracker.data

/** Central enum for all tracked event types.
 *  De/En labels stored here; emoji stays language-neutral. */
enum class EventType(val label: String, val labelEn: String, val emoji: String) {
    /**
     * This name matches the eventType default used when migrating version 1 rows, so keep it
     * unchanged.
     */
    POOP("Kot", "Poop", "💩"),
    PEE("Urin", "Urine", "💦"),
    SPECIAL("Speziell", "Special", "⚠️"),
    MEDS("Medikamente", "Meds", "💊"),
    FOOD("Futter", "Food", "🍖");

    fun label(lang: AppLanguage): String = if (lang == AppLanguage.EN) labelEn else label
}
