/*
 * Carries one logged event's fields: time, coordinates, event type, descriptive strings and the
 * owning dog's server id, all of them non-null.
 */
package net.welvito.cloudhundeschisstracker.data

data class ApiEntryData(
    val timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val eventType: String,
    val consistency: String,
    val poopSize: String,
    val poopColor: String,
    val peeColor: String,
    val peeTime: String,
    val address: String,
    val comment: String,
    val dogServerId: String,
    val medAmount: String,
    val medType: String,
    val foodAmount: String,
    val foodType: String
)
