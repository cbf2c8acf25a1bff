package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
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

@Composable
private fun LogEntryCard(
    entry: LogEntry,
    dog: Dog?,
    lang: AppLanguage,
    strings: AppStrings,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
) {
    // The pattern and locale are fixed whatever the app language is. The date is formatted in the
    // device's default time zone.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    // An unknown or unparsable event type string falls back to POOP instead of throwing, so a bad
    // row still renders.
    val eventType = remember(entry.eventType) {
        runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    }
    // The size field may hold several comma-separated names, and unknown ones are dropped. "A, B"
    // with both valid gives two emojis joined with no separator. An empty or fully invalid value
    // gives null, so the type emoji is shown instead.
    val stoolEmoji = remember(entry.eventType, entry.poopSize) {
        if (eventType == EventType.POOP) {
            entry.poopSize.split(",")
                .mapNotNull { runCatching { PoopSize.valueOf(it.trim()) }.getOrNull()?.emoji }
                .joinToString("")
                .ifEmpty { null }
        } else null
    }
    val eventDetail = remember(
        entry.eventType, entry.consistency, entry.poopColor, entry.peeColor,
        entry.medType, entry.medAmount, entry.foodType, entry.foodAmount,
        lang
    ) {
        // Each comma-separated item is trimmed and parsed, and items that fail are skipped. An
        // empty raw value splits to [""], which fails to parse, so the result is null rather than
        // an empty string.
        fun resolveList(raw: String, parse: (String) -> String?): String? =
            raw.split(",")
                .mapNotNull { runCatching { parse(it.trim()) }.getOrNull() }
                .joinToString(", ")
                .ifEmpty { null }

        when (eventType) {
            EventType.POOP -> {
                val consistency = resolveList(entry.consistency) { PoopConsistency.valueOf(it).label(lang) }
                val color       = resolveList(entry.poopColor)  { PoopColor.valueOf(it).label(lang) }
                // Parts are joined with " · ". When both parts are null the detail is null and the
                // type label is shown in its place.
                listOfNotNull(consistency, color).joinToString(" · ").ifEmpty { null }
            }
            EventType.PEE -> {
                // Pee clarity is read from the same consistency field that poop uses.
                val clarity = resolveList(entry.consistency) { PeeClarity.valueOf(it).label(lang) }
                val color   = resolveList(entry.peeColor)    { PeeColor.valueOf(it).label(lang) }
                listOfNotNull(clarity, color).joinToString(" · ").ifEmpty { null }
            }
            // Blank medication fields are left out. If both are blank the detail falls back to the
            // label.
            EventType.MEDS -> listOfNotNull(
                entry.medType.ifBlank { null },
                entry.medAmount.ifBlank { null }
            ).joinToString(" · ").ifEmpty { null }
            EventType.FOOD -> listOfNotNull(
                entry.foodType.ifBlank { null },
                entry.foodAmount.ifBlank { null }
            ).joinToString(" · ").ifEmpty { null }
            // Special events never have a detail line, so the translated label is always shown.
            EventType.SPECIAL -> null
        }
    }

    val eventTypeLabel = remember(entry.eventType, lang) { eventType.label(lang) }

    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The header row and divider appear only when a dog is supplied.
            if (dog != null) {
                // Header row with the dog's photo and name
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (dog.photoPath.isNotEmpty()) {
                        AsyncImage(
                            model = dog.photoPath,
                            contentDescription = dog.name,
                            modifier = Modifier.size(28.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The placeholder has the same 28dp circle as the photo, so the name stays
                        // aligned either way.
                        Box(
                            modifier = Modifier.size(28.dp).clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🐕", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text(dog.name, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary)
                }
                HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
            }

            // Content row — action buttons vertically centered relative to text
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The weight lets the text take the remaining width, which keeps the share and
                // delete buttons at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(stoolEmoji ?: eventType.emoji, style = MaterialTheme.typography.titleMedium)
                        Text(eventDetail ?: eventTypeLabel, style = MaterialTheme.typography.titleSmall)
                    }
                    Text(
                        dateFormat.format(Date(entry.timestamp)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A blank address falls back to coordinates with four decimals, e.g. 52.52001,
                    // 13.40495 becomes "52.5200, 13.4050". The decimal separator follows the
                    // default locale.
                    val locationStr = entry.address.ifBlank {
                        String.format("%.4f, %.4f", entry.latitude, entry.longitude)
                    }
                    Text(locationStr, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (entry.comment.isNotBlank()) {
                        Text(entry.comment, modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(modifier = Modifier.width(4.dp))
                IconButton(onClick = onShare) {
                    Icon(Icons.Default.Share, contentDescription = strings.share)
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = strings.delete)
                }
            }
        }
    }
}
