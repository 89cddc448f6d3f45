/*
 * Partial state update in which every field defaults to null, so a caller can send any subset.
 */
package com.melritec.app.models

/**
 * A null here cannot tell an omitted field from one explicitly set to null.
 */
data class StateUpdateData(
    val currentLocationId: String? = null,
    val timeOfDay: String? = null,
    val plot: PlotProgressData? = null,
    val space: ElasticSpaceData? = null,
    val activeSpellcasting: SpellcastingOpportunityData? = null,
    val latestArtifact: MintedArtifactData? = null,
    val backstage: BackstagePlanData? = null,
    val abilities: JourneyAbilitiesData? = null
)
