package influence

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The influences behind one side (direct or indirect) of an OutcomeSource; toJson lists their ids
 * under each channel's lower-case name.
 */
class OutcomeBody(private val influences: List<InfluenceRecord>) {

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        for (influence in influences) {
            val key = influence.getChannel().name.lowercase()
            json.put(key, (json.optJSONArray(key) ?: JSONArray()).put(influence.getInfluenceId()))
        }
        return json
    }

    override fun toString(): String {
        return "OutcomeBody{influences=${toJson()}}"
    }
}
