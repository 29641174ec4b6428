/*
 * Declares storage for outcome events, weighted outcomes tagged with an influence type, a set of
 * indirect ids and string parameters per channel. mergeInfluences takes a notification id with
 * records and returns records.
 */
package influence

import domain.InfluenceType

interface InfluenceStore {
    fun saveInfluence(event: OutcomeEvent)
    fun saveOutcome(
        name: String,
        weight: Int,
        event: OutcomeEvent,
        influenceType: InfluenceType
    )

    fun deleteInfluence(event: OutcomeEvent)
    fun mergeInfluences(
        notificationId: String,
        influences: List<InfluenceRecord>
    ): List<InfluenceRecord>

    fun getInfluences(): List<OutcomeEvent>
    fun saveIndirectIds(ids: Set<String>)
    fun saveChannelParams(channel: String, params: String)
    fun getIndirectIds(): Set<String>
    fun resetInfluence(event: OutcomeEvent)
}
