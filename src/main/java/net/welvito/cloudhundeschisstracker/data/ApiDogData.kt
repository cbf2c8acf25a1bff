/*
 * Carries a dog's name, gender, age and race as plain values.
 */
package net.welvito.cloudhundeschisstracker.data

data class ApiDogData(
    val name: String,
    val gender: String,
    val age: Int,
    val race: String
)
