/*
 * Lists stool consistencies, each with a German label and an English one; label(lang) returns the
 * English text only for AppLanguage.EN.
 */
package net.welvito.cloudhundeschisstracker.data

enum class PoopConsistency(val label: String, val labelEn: String) {
    FEST("Fest", "Firm"),
    SCHLEIMIG("Schleimig", "Slimy"),
    FLUESSIG("Flüssig", "Liquid"),
    BLUTIG("Blutig", "Bloody"),
    HART("Hart", "Hard"),
    BROECKELIG("Bröckelig", "Crumbly"),
    WEICH("Weich", "Soft"),
    BREIIG("Breiig", "Mushy"),
    FEUCHT("Feucht", "Moist"),
    TROCKEN("Trocken", "Dry"),
    MATSCHIG("Matschig", "Pasty"),
    WAESSRIG("Wässrig", "Watery");

    /**
     * Every other language gets the German label, so HART shows "Hart" unless lang is EN.
     */
    fun label(lang: AppLanguage) = if (lang == AppLanguage.EN) labelEn else label
}
