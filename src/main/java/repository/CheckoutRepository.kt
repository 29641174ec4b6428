/*
 * Exposes the checkout session for an order as LiveData, with ResourceRegistry as the cache.
 * NetworkBoundResource first emits loading(null) and then reads the cache. It next calls the API
 * and shows the cached session as loading until the reply arrives. A success is saved and the
 * cache is reloaded.
 */
package repository

import androidx.lifecycle.LiveData
import checkout.AppExecutors
import com.dalrinix.model.Order
import com.dalrinix.model.response.CheckoutSession
import api.ApiResponse
import api.ApiService
import api.ApiSuccessResponse
import resource.Resource
import resource.ResourceRegistry

class CheckoutRepository(
    private val appExecutors: AppExecutors,
    private val service: ApiService
) {

    fun loadCheckoutSession(order: Order): LiveData<Resource<CheckoutSession>> {
        return object : NetworkBoundResource<CheckoutSession, CheckoutSession>(appExecutors) {
            override fun processResponse(response: ApiSuccessResponse<CheckoutSession>): CheckoutSession {
                return response.body
            }

            /**
             * Runs on the disk thread: fills the cache, whose reload then publishes the success.
             */
            override fun saveCallResult(item: CheckoutSession) {
                ResourceRegistry.instance.saveCheckoutSession(item)
            }

            /**
             * Returning true means a cached session never skips the network call.
             */
            override fun shouldFetch(data: CheckoutSession?): Boolean {
                return true
            }

            /**
             * Runs once per load, after the cache first emits, and captures the order passed to
             * loadCheckoutSession.
             */
            override fun createCall(): LiveData<ApiResponse<CheckoutSession>> {
                return service.createCheckoutSession(
                    order
                )
            }

            override fun loadFromDb(): LiveData<CheckoutSession> {
                return ResourceRegistry.instance.getCheckoutSession()
            }
        }.asLiveData()
    }
}
