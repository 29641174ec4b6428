/*
 * Wraps a string value in a holder that exposes it only through getValue.
 */
package identity

class IdentityToken(private val value: String) {
    fun getValue(): String = value
}
