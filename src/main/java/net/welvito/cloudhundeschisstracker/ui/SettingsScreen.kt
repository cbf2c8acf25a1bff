package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.Composable
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigateToAuth: () -> Unit) {
    TODO()
}
