package influence

/**
 * An outcome event as InfluenceStore saves, lists and deletes it; the store's implementer gives
 * it its content.
 */
open class OutcomeEvent
