package resource

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalrinix.model.response.CheckoutSession

/**
 * The in-memory cache of the checkout module: the last checkout session created, which
 * CheckoutRepository reads before fetching and fills after a successful fetch.
 */
class ResourceRegistry private constructor() {
    // Starts as null rather than unset, so a first read sees "nothing cached" at once.
    private val checkoutSession = MutableLiveData<CheckoutSession>(null)

    fun getCheckoutSession(): LiveData<CheckoutSession> = checkoutSession

    /** Posted, so it may be called from the disk thread. */
    fun saveCheckoutSession(session: CheckoutSession) {
        checkoutSession.postValue(session)
    }

    companion object {
        val instance: ResourceRegistry by lazy { ResourceRegistry() }
    }
}
