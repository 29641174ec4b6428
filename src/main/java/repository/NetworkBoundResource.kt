package repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import checkout.AppExecutors
import api.ApiEmptyResponse
import api.ApiErrorResponse
import api.ApiResponse
import api.ApiSuccessResponse
import resource.Resource

/** @noinspection unchecked, FieldCanBeLocal, RedundantSuppression
 */
abstract class NetworkBoundResource<ResultType, RequestType>(private val appExecutors: AppExecutors) {
    private val result: MediatorLiveData<Resource<ResultType>> =
        MediatorLiveData<Resource<ResultType>>()

    /** Called with the processed API response; publishes it as a success.  */
    protected open fun saveCallResult(item: ResultType) {
        setValueIfChanged(Resource.factory.success(item))
    }

    /** Called to get the cached data.  */
    protected abstract fun loadFromDb(): LiveData<ResultType>

    /** Called with the cached data to decide whether it should be fetched from the network.  */
    protected abstract fun shouldFetch(data: ResultType?): Boolean

    /* Called to create the API call.  */
    protected abstract fun createCall(): LiveData<ApiResponse<RequestType>>

    /* Called to convert the API response into the result type */
    protected abstract fun processResponse(response: ApiSuccessResponse<RequestType>): ResultType

    /** Called when the fetch fails.  */
    protected open fun onFetchFailed() {}

    /** Returns a [LiveData] object that represents the resource.  */
    fun asLiveData(): LiveData<Resource<ResultType>> {
        return result
    }

    /**
     * Skips values equal to the current one, so observers see no repeated state.
     */
    private fun setValueIfChanged(value: Resource<ResultType>) {
        if (result.value != value) result.setValue(value)
    }

    private fun onDbSourceChanged(
        dbSource: LiveData<ResultType>,
        data: ResultType?
    ) {
        // Detached first so this first-read callback fires only once; the source is re-added below
        // with a different callback.
        result.removeSource(dbSource)
        if (shouldFetch(data)) {
            fetchFromNetwork(dbSource)
        } else {
            result.addSource(dbSource) { newData -> dispatchFetchedValue(newData) }
        }
    }

    private fun dispatchFetchedValue(
        newData: ResultType?
    ) {
        setValueIfChanged(Resource.factory.success(newData))
    }

    private fun fetchFromNetwork(dbSource: LiveData<ResultType>) {
        val apiResponse =
            createCall()

        // we re-attach dbSource as a new source, it will dispatch its latest value quickly
        result.addSource(dbSource) { newData -> dispatchDbValue(newData) }
        // Until the API answers, cached values keep arriving and go out as loading.
        result.addSource(apiResponse) { response ->
            onApiResponse(apiResponse, dbSource, response)
        }
    }

    private fun dispatchDbValue(
        newData: ResultType?
    ) {
        setValueIfChanged(Resource.factory.loading(newData))
    }

    private fun onApiResponse(
        apiResponse: LiveData<ApiResponse<RequestType>>,
        dbSource: LiveData<ResultType>,
        response: ApiResponse<RequestType>
    ) {
        // Both sources are detached before branching so late cache updates cannot overwrite the
        // outcome.
        result.removeSource(apiResponse)
        result.removeSource(dbSource)
        if (response is ApiSuccessResponse<*>) {
            // Parsing and saving run on the disk thread; addSource must run on the main thread,
            // hence the hop back.
            appExecutors.diskIO.execute {
                handleSuccessResponse(response)
            }
        } else if (response is ApiEmptyResponse<*>) {
            // An empty body counts as success with whatever the cache holds.
            appExecutors.mainThread.execute { // reload from disk whatever we had
                loadDbAfterEmptyResponse()
            }
        } else if (response is ApiErrorResponse<*>) {
            // The cache is re-attached so each cached value goes out as an error carrying that
            // data.
            onFetchFailed()
            result.addSource(
                dbSource
            ) { newData -> dispatchErrorResult(response, newData) }
        }
    }

    private fun handleSuccessResponse(response: ApiResponse<RequestType>) {
        // Success is published before the reload; the reload emits again only if the cached value
        // differs.
        saveCallResult(processResponse(response as ApiSuccessResponse<RequestType>))
        appExecutors.mainThread.execute { // request a new live data from loadFromDb
            loadDbAfterSave()
        }
    }

    private fun loadDbAfterSave() {
        result.addSource(loadFromDb()) { newData ->
            dispatchSavedValue(
                newData
            )
        }
    }

    private fun dispatchSavedValue(
        newData: ResultType?
    ) {
        setValueIfChanged(Resource.factory.success(newData))
    }

    private fun loadDbAfterEmptyResponse() {
        result.addSource(loadFromDb()) { newData ->
            dispatchReloadedValue(
                newData
            )
        }
    }

    private fun dispatchReloadedValue(
        newData: ResultType?
    ) {
        setValueIfChanged(Resource.factory.success(newData))
    }

    private fun dispatchErrorResult(
        response: ApiResponse<RequestType>,
        newData: ResultType?
    ) {
        val errorMessage =
            (response as ApiErrorResponse<RequestType>).error.message
        setValueIfChanged(
            Resource.factory.error(
                errorMessage
                    ?: "unknown error",
                newData
            )
        )
    }

    init {
        // Starts as loading with no data, before the cache is read.
        result.setValue(Resource.factory.loading(null))
        // This one instance is passed on so later steps can detach it.
        val dbSource = loadFromDb()
        result.addSource(
            dbSource
        ) { data -> onDbSourceChanged(dbSource, data) }
    }
}
