/*
 * Retrofit interface that POSTs a caller-built body with per-call headers to gpt-image-1-edit and
 * returns the raw response.
 */
package com.obnerio.captureme

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface ApiServiceGptImage {
    @POST("gpt-image-1-edit")
    suspend fun editImage(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Response<ResponseBody>
}
