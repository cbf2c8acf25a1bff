/*
 * Short or long pee duration; label(lang) shows English only for AppLanguage.EN.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PeeTime(val label: String, val labelEn: String) {
    KURZ("Kurz", "Short"),
    LANG("Lang", "Long");

    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
