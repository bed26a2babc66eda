/*
 * Wraps the list that searchPersonnel returns under the candidates key.
 */
package ru.gallara.app.data.api

data class PersonnelSearchResponse(
    val candidates: List<PersonnelCandidate>,
)
