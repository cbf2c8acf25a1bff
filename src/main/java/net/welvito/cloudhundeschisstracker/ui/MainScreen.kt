package net.welvito.cloudhundeschisstracker.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.PeeClarity
import net.welvito.cloudhundeschisstracker.data.PeeColor
import net.welvito.cloudhundeschisstracker.data.PoopColor
import net.welvito.cloudhundeschisstracker.data.PoopConsistency
import net.welvito.cloudhundeschisstracker.data.PoopSize

fun shareEntry(context: Context, entry: LogEntry, dog: Dog?, lang: AppLanguage, strings: AppStrings) {
    // The date uses a fixed German pattern whatever the app language.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // An unknown or renamed stored type name falls back to POOP instead of throwing, so old
    // entries still share.
    val eventType = runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    val text = buildString {
        appendLine("💩 Hundeschiss Tracker")
        appendLine()
        if (dog != null) appendLine("${strings.shareDog}: ${dog.name}")
        appendLine("${strings.shareDate}: ${dateFormat.format(Date(entry.timestamp))}")
        appendLine("${strings.shareType}: ${eventType.emoji} ${eventType.label(lang)}")
        when (eventType) {
            EventType.POOP -> {
                // Fields hold comma-separated enum names; unknown names are dropped, and an empty
                // field yields no line because "" fails valueOf.
                val cons = entry.consistency.split(",")
                    .mapNotNull { runCatching { PoopConsistency.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                val size = entry.poopSize.split(",")
                    .mapNotNull { runCatching { PoopSize.valueOf(it.trim()) }.getOrNull()?.emoji }
                    .joinToString("")
                val color = entry.poopColor.split(",")
                    .mapNotNull { runCatching { PoopColor.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                if (cons.isNotBlank()) appendLine("${strings.shareConsistency}: $cons")
                if (size.isNotBlank()) appendLine("${strings.shareSize}: $size")
                if (color.isNotBlank()) appendLine("${strings.shareColor}: $color")
            }
            EventType.PEE -> {
                // Pee clarity is read from the consistency field.
                val clarity = entry.consistency.split(",")
                    .mapNotNull { runCatching { PeeClarity.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                val color = entry.peeColor.split(",")
                    .mapNotNull { runCatching { PeeColor.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                if (clarity.isNotBlank()) appendLine("${strings.shareClarity}: $clarity")
                if (color.isNotBlank()) appendLine("${strings.shareColor}: $color")
            }
            EventType.MEDS -> {
                if (entry.medType.isNotBlank()) appendLine("${strings.shareMedType}: ${entry.medType}")
                if (entry.medAmount.isNotBlank()) appendLine("${strings.shareMedAmount}: ${entry.medAmount}")
            }
            EventType.FOOD -> {
                if (entry.foodType.isNotBlank()) appendLine("${strings.shareFoodType}: ${entry.foodType}")
                if (entry.foodAmount.isNotBlank()) appendLine("${strings.shareFoodAmount}: ${entry.foodAmount}")
            }
            else -> {}
        }
        // Without an address, raw coordinates go out with 5 decimals; the default locale may print
        // a comma as the decimal separator, e.g. "52,52000, 13,40500".
        if (entry.address.isNotBlank()) appendLine("${strings.shareAddress}: ${entry.address}")
        else appendLine("${strings.sharePosition}: %.5f, %.5f".format(entry.latitude, entry.longitude))
        if (entry.comment.isNotBlank()) appendLine("${strings.shareComment}: ${entry.comment}")
    }
    val photoFile = if (entry.photoPath.isNotEmpty()) File(entry.photoPath) else null
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        // A missing photo file falls back to a text-only share.
        if (photoFile != null && photoFile.exists()) {
            type = "image/jpeg"
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the content URI without file permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            type = "text/plain"
        }
        // Trim drops the trailing newline left by the last appendLine.
        putExtra(Intent.EXTRA_TEXT, text.trim())
    }
    context.startActivity(Intent.createChooser(shareIntent, strings.newEntry))
}
