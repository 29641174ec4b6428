/*
 * Turns every Retrofit outcome into one of three results. A thrown error is wrapped as is. For a
 * non-2xx reply, the error keeps the API's "message", or falls back to the HTTP reason phrase. A
 * 204 or a null body gives the empty result, and any other reply gives the success result with its
 * body.
 */
package api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

/**
 * What a call to the payment provider's API came back with: a body, no body, or an error whose
 * message is the one the API sent.
 */
sealed class ApiResponse<T> {
    companion object {
        fun <T> create(error: Throwable): ApiErrorResponse<T> {
            return ApiErrorResponse(error)
        }

        fun <T> create(response: Response<T>): ApiResponse<T> {
            if (!response.isSuccessful) {
                // The API answers errors with {"message": ...}; its text is what the caller shows.
                val errorBody = response.errorBody()?.string()
                // For example, a 400 with {"message":"Invalid token"} becomes Exception("Invalid
                // token"). A blank body, or one without "message", falls back to the reason
                // phrase.
                val message = if (errorBody.isNullOrBlank()) response.message()
                else Gson().fromJson(errorBody, JsonObject::class.java).get("message")?.asString
                return ApiErrorResponse(Exception(message ?: response.message()))
            }
            val body = response.body()
            return if (body == null || response.code() == 204) ApiEmptyResponse() else ApiSuccessResponse(body)
        }
    }
}

class ApiEmptyResponse<T> : ApiResponse<T>()

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

data class ApiErrorResponse<T>(val error: Throwable) : ApiResponse<T>()
