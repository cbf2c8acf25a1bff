/*
 * Urine colours stored by name in LogEntry.peeColor, which defaults to GELB; label(lang) picks
 * English only for EN.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PeeColor(val label: String, val labelEn: String) {
    DURCHSICHTIG("Durchsichtig", "Clear"),
    GELB("Gelb", "Yellow"),
    ROT("Rot", "Red"),
    UNBEKANNT("Unbekannt", "Unknown");

    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
