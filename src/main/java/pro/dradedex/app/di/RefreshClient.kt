/*
 * Qualifier that separates the token-refresh OkHttpClient from the default client.
 */
package pro.dradedex.app.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class RefreshClient
