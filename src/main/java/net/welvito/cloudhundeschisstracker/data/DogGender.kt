/*
 * Dog sex choices with German and English display labels.
 */
package net.welvito.cloudhundeschisstracker.data

enum class DogGender(val label: String, val labelEn: String) {
    MALE("Männlich", "Male"),
    FEMALE("Weiblich", "Female"),
    UNKNOWN("Unbekannt", "Unknown");

    /**
     * Any language other than EN gets the German label.
     */
    fun label(lang: AppLanguage): String = if (lang == AppLanguage.EN) labelEn else label
}
