package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

/** Placeholder: the account section is written elsewhere. */
@Composable
fun AccountSection(viewModel: MainViewModel, onNavigateToAuth: () -> Unit) {
    Text(LocalAppStrings.current.authSectionTitle)
}
