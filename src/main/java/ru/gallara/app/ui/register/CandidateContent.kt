/*
 * Renders one personnel candidate as a padded column of text lines: the full name as a title, then
 * the labelled department, then the labelled position only when one is given.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.data.api.PersonnelCandidate

/** Карточка кандидата: ФИО, подразделение и должность (если указана). */
@Composable
fun CandidateContent(candidate: PersonnelCandidate) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(candidate.fullName, style = MaterialTheme.typography.titleMedium)
        Text(
            "${stringResource(R.string.register_department_label)}: ${candidate.department}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // A blank or whitespace-only position hides the whole line, label included, while the
        // department line is shown even if it is empty.
        if (candidate.position.isNotBlank()) {
            Text(
                "${stringResource(R.string.register_position_label)}: ${candidate.position}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
