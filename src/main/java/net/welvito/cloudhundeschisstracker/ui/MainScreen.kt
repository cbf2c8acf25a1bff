package net.welvito.cloudhundeschisstracker.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.DogGender
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.FilterState
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.PeeClarity
import net.welvito.cloudhundeschisstracker.data.PeeColor
import net.welvito.cloudhundeschisstracker.data.PoopColor
import net.welvito.cloudhundeschisstracker.data.PoopConsistency
import net.welvito.cloudhundeschisstracker.data.PoopSize
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

fun shareEntry(context: Context, entry: LogEntry, dog: Dog?, lang: AppLanguage, strings: AppStrings) {
    // The date uses a fixed German pattern whatever the app language.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // An unknown or renamed stored type name falls back to POOP instead of throwing, so old
    // entries still share.
    val eventType = runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    val text = buildString {
        appendLine("💩 Hundeschiss Tracker")
        appendLine()
        if (dog != null) appendLine("${strings.exportColDog}: ${dog.name}")
        appendLine("${strings.exportColDate}: ${dateFormat.format(Date(entry.timestamp))}")
        appendLine("${strings.exportColType}: ${eventType.emoji} ${eventType.label(lang)}")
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
                if (cons.isNotBlank()) appendLine("${strings.exportColConsistency}: $cons")
                if (size.isNotBlank()) appendLine("${strings.exportColSize}: $size")
                if (color.isNotBlank()) appendLine("${strings.exportColColor}: $color")
            }
            EventType.PEE -> {
                // Pee clarity is read from the consistency field.
                val clarity = entry.consistency.split(",")
                    .mapNotNull { runCatching { PeeClarity.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                val color = entry.peeColor.split(",")
                    .mapNotNull { runCatching { PeeColor.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                if (clarity.isNotBlank()) appendLine("${strings.exportColCloudiness}: $clarity")
                if (color.isNotBlank()) appendLine("${strings.exportColColor}: $color")
            }
            EventType.MEDS -> {
                if (entry.medType.isNotBlank()) appendLine("${strings.exportSummaryMedication}: ${entry.medType}")
                if (entry.medAmount.isNotBlank()) appendLine("${strings.exportSummaryMedicationAmount}: ${entry.medAmount}")
            }
            EventType.FOOD -> {
                if (entry.foodType.isNotBlank()) appendLine("${strings.exportSummaryFoodType}: ${entry.foodType}")
                if (entry.foodAmount.isNotBlank()) appendLine("${strings.exportSummaryPortion}: ${entry.foodAmount}")
            }
            else -> {}
        }
        // Without an address, raw coordinates go out with 5 decimals and a decimal point in any
        // locale, e.g. "52.52000, 13.40500".
        if (entry.address.isNotBlank()) appendLine("${strings.exportColAddress}: ${entry.address}")
        else appendLine("${strings.exportColPosition}: %.5f, %.5f".format(Locale.US, entry.latitude, entry.longitude))
        if (entry.comment.isNotBlank()) appendLine("${strings.exportColComment}: ${entry.comment}")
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
    context.startActivity(Intent.createChooser(shareIntent, strings.galleryAdd))
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun FilterPanel(
    filter: FilterState,
    dogs: List<Dog>,
    lang: AppLanguage,
    strings: AppStrings,
    onFilterChange: (FilterState) -> Unit
) {
    // The format is remembered so it is not rebuilt on every recomposition. Its pattern is fixed
    // whatever lang is, e.g. "05.03.24".
    val dateDisplayFmt = remember { SimpleDateFormat("dd.MM.yy", Locale.GERMANY).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    // The dialog flags are local UI state, so they stay out of FilterState and are never passed to
    // onFilterChange.
    var showFromPicker by remember { mutableStateOf(false) }
    var showToPicker   by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color    = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {

            // ── Sort ──────────────────────────────────────────────────────
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips read the one sortAscending flag, so exactly one of them is always
                // shown as selected.
                FilterChip(
                    selected = !filter.sortAscending,
                    onClick  = { onFilterChange(filter.copy(sortAscending = false)) },
                    label    = { Text(strings.filterSortNewestFirst) }
                )
                FilterChip(
                    selected = filter.sortAscending,
                    onClick  = { onFilterChange(filter.copy(sortAscending = true)) },
                    label    = { Text(strings.filterSortOldestFirst) }
                )
            }

            // ── Event Type ────────────────────────────────────────────────
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EventType.entries.forEach { type ->
                    val selected = type in filter.eventTypes
                    FilterChip(
                        selected = selected,
                        onClick  = {
                            val updated = if (selected) filter.eventTypes - type
                                         else filter.eventTypes + type
                            onFilterChange(filter.copy(eventTypes = updated))
                        },
                        label = { Text(type.label(lang)) }
                    )
                }
            }

            // ── Dogs ──────────────────────────────────────────────────────
            if (dogs.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    dogs.forEach { dog ->
                        val selected = dog.id in filter.dogIds
                        FilterChip(
                            selected = selected,
                            onClick  = {
                                val updated = if (selected) filter.dogIds - dog.id
                                             else filter.dogIds + dog.id
                                onFilterChange(filter.copy(dogIds = updated))
                            },
                            label = {
                                val genderIcon = when (dog.gender) {
                                    DogGender.MALE.name -> "\u2642"   // ♂
                                    DogGender.FEMALE.name -> "\u2640" // ♀
                                    else -> "\u2022"   // •
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("$genderIcon ")
                                    // The 8 dp dot shows the dog's own colour next to its name.
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(Color(dog.colorArgb))
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(dog.name)
                                }
                            }
                        )
                    }
                }
            }

            // ── Date Range + Reset ────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedButton(
                    onClick = { showFromPicker = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // With a start date set, the label reads e.g. "<from>: 05.03.24". Without one,
                    // only the bare label is shown.
                    Text(
                        filter.dateFrom?.let { "${strings.filterFrom}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.filterFrom,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                OutlinedButton(
                    onClick = { showToPicker = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        filter.dateTo?.let { "${strings.filterUntil}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.filterUntil,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Reset is only offered while isActive reports a non-default filter.
                if (filter.isActive) {
                    // This replaces the whole filter with the FilterState() defaults, sort order
                    // included, not just the dates.
                    TextButton(onClick = { onFilterChange(FilterState()) }) {
                        Text(strings.filterReset, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Surface, so they are not laid out inside the panel's Column.
    if (showFromPicker) {
        // This block leaves composition whenever the dialog closes, so the picker state is rebuilt
        // on every opening and starts from the current dateFrom, not from a previous unconfirmed
        // pick.
        val state = rememberDatePickerState(initialSelectedDateMillis = filter.dateFrom)
        DatePickerDialog(
            onDismissRequest = { showFromPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateFrom = state.selectedDateMillis))
                    showFromPicker = false
                }) { Text("OK") }
            },
            // Clears the start date and closes the picker
            dismissButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateFrom = null))
                    showFromPicker = false
                }) { Text(strings.filterReset) }
            }
        ) { DatePicker(state = state) }
    }

    if (showToPicker) {
        // As with the start picker, the state is recreated on each opening and seeded from the
        // current dateTo.
        val state = rememberDatePickerState(initialSelectedDateMillis = filter.dateTo)
        DatePickerDialog(
            onDismissRequest = { showToPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateTo = state.selectedDateMillis))
                    showToPicker = false
                }) { Text("OK") }
            },
            // Clears the end date and closes the picker
            dismissButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateTo = null))
                    showToPicker = false
                }) { Text(strings.filterReset) }
            }
        ) { DatePicker(state = state) }
    }
}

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
                    Icon(Icons.Default.Share, contentDescription = strings.exportShare)
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = strings.delete)
                }
            }
        }
    }
}

/** The list's rows: one LogEntryCard per entry, with its dog, share and delete. */
fun LazyListScope.entryItems(
    entries: List<LogEntry>,
    lang: AppLanguage,
    strings: AppStrings,
    dogs: List<Dog>,
    onEntryClick: (LogEntry) -> Unit,
    viewModel: MainViewModel,
    context: Context
) {
    items(entries) { entry ->
        val dog = dogs.find { it.id == entry.dogId }
        LogEntryCard(
            entry = entry,
            dog = dog,
            lang = lang,
            strings = strings,
            onClick = { onEntryClick(entry) },
            onDelete = { viewModel.deleteEntry(entry) },
            onShare = { shareEntry(context, entry, dog, lang, strings) }
        )
    }
}
