package net.welvito.cloudhundeschisstracker.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.PermissionState
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.DogGender

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DogEditDialogContent(
    innerPadding: PaddingValues,
    strings: AppStrings,
    photoBitmap: ImageBitmap?,
    cameraPermission: PermissionState,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPathState: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    nameState: MutableState<String>,
    genderState: MutableState<DogGender>,
    lang: AppLanguage,
    ageTextState: MutableState<String>,
    raceState: MutableState<String>
) {
    // Reading through these delegates makes the content recompose when any of the states changes.
    var name by nameState
    var gender by genderState
    var ageText by ageTextState
    var race by raceState

    // The scroll modifier comes after both paddings, so the padding stays fixed and only the
    // content inside it scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // With the Column's 16dp spacing this gives 20dp above the photo.
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            if (photoBitmap != null) {
                Image(
                    bitmap = photoBitmap,
                    contentDescription = strings.addDogTitle,
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder uses the same 120dp circle as the photo, so the layout does not
                // shift once a photo is set.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🐕", style = MaterialTheme.typography.displaySmall)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = takePhotoClick(cameraPermission, context, cameraLauncher, photoPathState),
                modifier = Modifier.weight(1f)
            ) {
                TakePhotoLabel(strings)
            }
            OutlinedButton(
                onClick = pickPhotoClick(galleryLauncher),
                modifier = Modifier.weight(1f)
            ) {
                PickPhotoLabel(strings)
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = nameChangeHandler(nameState),
            modifier = Modifier.fillMaxWidth(),
            label = { NameLabel(strings) },
            singleLine = true
        )
        Text(strings.genderLabel, style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per DogGender entry, in declaration order; a new enum value gets a chip
            // without changes here. Only the chip equal to gender shows as selected.
            for (g in DogGender.entries) {
                FilterChip(
                    selected = gender == g,
                    onClick = genderClick(g, genderState),
                    label = { DogGenderLabel(g, lang) }
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1f and 2f split the width left after gaps: age gets one third, race two
            // thirds (for example 300dp gives 100dp and 200dp).
            OutlinedTextField(
                value = ageText,
                onValueChange = ageChangeHandler(ageTextState),
                modifier = Modifier.weight(1f),
                label = { AgeLabel(strings) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The Row's spacedBy(8.dp) adds a gap on each side of this zero-width spacer, so age
            // and race end up 16dp apart rather than 8dp.
            Spacer(Modifier.width(0.dp))
            OutlinedTextField(
                value = race,
                onValueChange = raceChangeHandler(raceState),
                modifier = Modifier.weight(2f),
                label = { RaceLabel(strings) },
                singleLine = true
            )
        }
        // Plus the 16dp spacing, this leaves 32dp below the last row when scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}
