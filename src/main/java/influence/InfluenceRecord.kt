/*
 * Pairs an influence id with its channel, both fixed at construction, in an open class.
 */
package influence

import domain.InfluenceChannel

open class InfluenceRecord(
    private val influenceId: String,
    private val channel: InfluenceChannel,
) {

    fun getChannel(): InfluenceChannel = channel

    fun getInfluenceId(): String = influenceId
}
