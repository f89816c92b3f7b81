/*
 * Builds a Retrofit client for the GooseChase API whose OkHttp stack passes requests through a
 * logging interceptor and attaches an Authorization header to every request. The header value is
 * read once when the module is constructed, so later credential changes need a new module.
 */
package com.selvono.goosechase.network

import com.selvono.goosechase.GooseChaseApplication
import com.selvono.goosechase.constants.Constants
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class GooseChaseNetworkModule(application: GooseChaseApplication) {

    private val baseUrl = Constants.serverApiUrl()

    private val authorizationString = application.getAuthorizationHeaderString()

    private val interceptor = HttpLoggingInterceptor()

    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor { chain: Interceptor.Chain ->
                chain.proceed(
                    chain.request()
                        .newBuilder()
                        .addHeader("Authorization", authorizationString)
                        .build()
                )
            }
            .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    /**
     * @return client to make api calls to the GooseChase API endpoints
     */
    fun getGooseChaseApiClient(): GooseChaseApiService =
        retrofit.create(GooseChaseApiService::class.java)
}
