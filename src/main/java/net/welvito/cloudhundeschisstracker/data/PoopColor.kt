/*
 * Stool colours, stored by name in LogEntry.poopColor; label(lang) returns labelEn for
 * AppLanguage.EN and the German label otherwise.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PoopColor(val label: String, val labelEn: String) {
    BRAUN("Braun", "Brown"),
    BRAUN_WUERMER("Braun m. weißen Punkten (🪱)", "Brown w. white dots (🪱)"),
    SCHWARZ("Schwarz", "Black"),
    ROT("Rot", "Red"),
    GELB("Gelb", "Yellow"),
    GRUEN("Grün", "Green"),
    WEISSLICH("Weißlich", "Whitish");

    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
