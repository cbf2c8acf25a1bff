/*
 * Three stool sizes with German and English labels and an emoji repeated once per size step.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PoopSize(val label: String, val labelEn: String, val emoji: String) {
    SMALL("Klein", "Small", "💩"),
    MEDIUM("Mittel", "Medium", "💩💩"),
    BIG("Groß", "Large", "💩💩💩");

    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
