/*
 * Drives ApiDomainPool with an in-memory Storage. It checks that a success moves that domain to
 * the front of the order and persists it, and that the preference survives two consecutive
 * failures but is dropped at the third.
 */
package pro.dradedex.app.api

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The domain that last answered goes first, and three failures in a row give up the preference. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiDomainPoolTest {
    private val domains = listOf("api.one.test", "api.two.test", "api.three.test")

    @Test
    fun successPromotesAndRepeatedFailuresDemote() {
        val storage = object : ApiDomainPool.Storage { override var value = "" }
        val pool = ApiDomainPool(storage)

        pool.markSuccess("api.two.test")
        assertEquals(listOf("api.two.test", "api.one.test", "api.three.test"), pool.reorder(domains))
        assertEquals("api.two.test", storage.value)

        pool.markFailure("api.one.test")
        pool.markFailure("api.two.test")
        // The failure on api.one.test does not reset api.two.test, which has two failures here and
        // still stays active.
        pool.markFailure("api.two.test")
        assertEquals("api.two.test", pool.activeDomain)
        // The third consecutive failure on api.two.test clears the preference, so reorder returns
        // the input order unchanged.
        pool.markFailure("api.two.test")
        assertEquals(domains, pool.reorder(domains))
    }
}
