package net.welvito.cloudhundeschisstracker.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
private val DayViewNoItem: (Any) -> Any? = { _ -> null }
