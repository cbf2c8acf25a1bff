/*
 * Urine clarity values; label(lang) gives English only for AppLanguage.EN, German otherwise.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PeeClarity(val label: String, val labelEn: String) {
    KLAR("Klar", "Clear"),
    TRUEB("Trüb", "Cloudy");

    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
