package com.obnerio.captureme

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit interface that POSTs a caller-built body to checkCaptureMeKey, with no extra headers,
 * and returns the raw response.
 */
interface ApiServiceLogin {
    @POST("checkCaptureMeKey")
    suspend fun login(@Body body: RequestBody): Response<ResponseBody>
}
