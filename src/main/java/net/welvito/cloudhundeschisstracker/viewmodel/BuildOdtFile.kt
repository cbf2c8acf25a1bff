package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import java.io.File
import java.text.SimpleDateFormat
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

internal fun buildOdtFile(
    context: Application,
    model: MainViewModel,
    allEntries: List<LogEntry>,
    allDogs: Map<Long, Dog>,
    dateFormat: SimpleDateFormat,
): File = TODO()
