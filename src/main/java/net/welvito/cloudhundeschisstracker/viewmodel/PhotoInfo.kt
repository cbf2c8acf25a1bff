/*
 * Holds a named JPEG's bytes and centimetre size for one entry id.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

data class PhotoInfo(val entryId: Long, val fileName: String, val jpegBytes: ByteArray, val widthCm: Double, val heightCm: Double)
