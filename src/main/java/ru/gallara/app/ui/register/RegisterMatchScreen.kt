/*
 * Shows personnel candidates as selectable cards and asks the user to confirm whether the chosen
 * one is them. The chosen candidate is kept as a saveable int id that starts at the first
 * candidate, and tapping a card replaces it. The yes button passes that id to onConfirmYes. The no
 * and back buttons call their callbacks without any selection.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.gallara.app.R
import ru.gallara.app.data.api.PersonnelCandidate
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn

/**
 * selectedId is computed only once and survives configuration changes; because rememberSaveable
 * has no keys here, a later change to candidates does not reset it.
 */
@Composable
fun RegisterMatchScreen(
  candidates: List<PersonnelCandidate>,
  onBack: () -> Unit,
  onConfirmYes: (Int) -> Unit,
  onConfirmNo: () -> Unit,
) {
  // -1 when there is no candidate to preselect
  var selectedId by rememberSaveable { mutableIntStateOf(candidates.firstOrNull()?.id ?: -1) }

  ScrollableFormColumn(bottomSpacing = 48.dp) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
      InkKeyHeader(showSubtitle = true)
      Spacer(Modifier.height(16.dp))
      Text(
        stringResource(R.string.register_match_title),
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.fillMaxWidth(),
      )

      Spacer(Modifier.height(12.dp))
      candidates.forEach { candidate ->
        val selected = candidate.id == selectedId
        // The selected card gets a primaryContainer fill and a 2.dp primary border; every other
        // card gets a surface fill and a 1.dp outlineVariant border.
        Card(
          colors = CardDefaults.cardColors(
            containerColor = if (selected) {
              MaterialTheme.colorScheme.primaryContainer
            } else {
              MaterialTheme.colorScheme.surface
            },
          ),
          border = if (selected) {
            BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
          } else {
            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
          },
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable { selectedId = candidate.id },
        ) {
          CandidateContent(candidate)
        }
      }

      Spacer(Modifier.height(20.dp))
      Text(stringResource(R.string.register_is_it_you), style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(12.dp))
      // Only ids above zero count as a selection. An empty list leaves -1, which disables the
      // button, and an id of 0 would disable it too. The onClick repeats the same check.
      AppButton(
        text = stringResource(R.string.register_yes_button),
        onClick = { if (selectedId > 0) onConfirmYes(selectedId) },
        enabled = selectedId > 0,
      )
      Spacer(Modifier.height(8.dp))
      // Declining does not depend on which card is selected.
      OutlinedButton(onClick = onConfirmNo, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.register_no_button))
      }
      Spacer(Modifier.height(12.dp))
      OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.account_back))
      }
    }
  }
}
