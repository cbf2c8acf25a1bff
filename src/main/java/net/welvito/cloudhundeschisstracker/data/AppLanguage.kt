/*
 * The languages whose labels the enums can return.
 */
package net.welvito.cloudhundeschisstracker.data

enum class AppLanguage { DE, EN }
