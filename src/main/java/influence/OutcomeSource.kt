/*
 * Holds optional direct and indirect outcome bodies and turns them into JSON. The with-methods
 * change this same instance and return it for chaining, so callers holding the object see the
 * change.
 */
package influence

import org.json.JSONException
import org.json.JSONObject

class OutcomeSource(
    private var direct: OutcomeBody?,
    private var indirect: OutcomeBody?
) {

    fun getDirect(): OutcomeBody? = direct

    fun getIndirect(): OutcomeBody? = indirect

    fun withDirect(direct: OutcomeBody?): OutcomeSource {
        this.setDirect(direct)
        return this
    }

    fun setDirect(direct: OutcomeBody?) {
        this.direct = direct
    }

    fun withIndirect(indirect: OutcomeBody?): OutcomeSource {
        this.setIndirect(indirect)
        return this
    }

    fun setIndirect(indirect: OutcomeBody?) {
        this.indirect = indirect
    }

    /**
     * A key is written only when its body is non-null, so with both null the result is an empty
     * object.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        direct?.let {
            json.put("direct", it.toJson())
        }
        indirect?.let {
            json.put("indirect", it.toJson())
        }
        return json
    }

    override fun toString(): String {
        return "OSOutcomeSource{directBody=$direct, indirectBody=$indirect}"
    }
}
