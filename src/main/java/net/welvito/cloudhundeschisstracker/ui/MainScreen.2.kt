package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.DogGender
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.FilterState

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun FilterPanel(
    filter: FilterState,
    dogs: List<Dog>,
    lang: AppLanguage,
    strings: AppStrings,
    onFilterChange: (FilterState) -> Unit
) {
    // The format is remembered so it is not rebuilt on every recomposition. Its pattern is fixed
    // whatever lang is, e.g. "05.03.24".
    val dateDisplayFmt = remember { SimpleDateFormat("dd.MM.yy", Locale.GERMANY) }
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
                    label    = { Text(strings.sortDateDesc) }
                )
                FilterChip(
                    selected = filter.sortAscending,
                    onClick  = { onFilterChange(filter.copy(sortAscending = true)) },
                    label    = { Text(strings.sortDateAsc) }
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
                                    DogGender.MALE -> "\u2642"   // ♂
                                    DogGender.FEMALE -> "\u2640" // ♀
                                    DogGender.NONE -> "\u2022"   // •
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
                        filter.dateFrom?.let { "${strings.from}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.from,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                OutlinedButton(
                    onClick = { showToPicker = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        filter.dateTo?.let { "${strings.to}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.to,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Reset is only offered while isActive() reports a non-default filter.
                if (filter.isActive()) {
                    // This replaces the whole filter with the FilterState() defaults, sort order
                    // included, not just the dates.
                    TextButton(onClick = { onFilterChange(FilterState()) }) {
                        Text(strings.reset, style = MaterialTheme.typography.labelSmall)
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
                }) { Text(strings.reset) }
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
                }) { Text(strings.reset) }
            }
        ) { DatePicker(state = state) }
    }
}
