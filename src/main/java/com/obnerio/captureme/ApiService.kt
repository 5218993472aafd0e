/*
 * Retrofit suspend POST to "faceswap-v2", taking caller-supplied headers and a raw body, returning
 * the unparsed response.
 */
package com.obnerio.captureme

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import okhttp3.RequestBody
import okhttp3.ResponseBody

interface ApiService {
    @POST("faceswap-v2")
    suspend fun faceSwap(
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>
}
