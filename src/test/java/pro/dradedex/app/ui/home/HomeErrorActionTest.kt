/*
 * Sets HomeViewModel's error directly and checks what three ErrorActions do with it. The RELOGIN
 * case is checked in local storage and on the ApiServer.
 */
package pro.dradedex.app.ui.home

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class HomeErrorActionTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /**
     * Home error actions: MANAGE_DEVICES leaves the error for the devices screen, TRY_DIFFERENT_SERVER
     * acknowledges it, RELOGIN signs the user out (the stand-in no longer takes the refresh token).
     */
    @Test
    fun errorActionsDoWhatHomeSays() {
        val app = appComponent()
        signUp(app, server, "home@example.com")
        val vm = appViewModel<HomeViewModel>()
        // Captured before RELOGIN so the server can be asked about this token afterwards.
        val refresh = app.secureStorage().getRefreshToken()!!

        // The test writes the backing field, which the public error reflects.
        vm._error.value = "Device limit reached"
        vm.handleErrorAction(ErrorAction.MANAGE_DEVICES)
        awaitMain { true }
        assertEquals("Device limit reached", vm.error.value)
        vm.handleErrorAction(ErrorAction.TRY_DIFFERENT_SERVER)
        // TRY_DIFFERENT_SERVER clears the error once the main looper has run.
        awaitMain { vm.error.value == null }

        vm.handleErrorAction(ErrorAction.RELOGIN)
        awaitMain { !app.secureStorage().isLoggedIn() }
        assertNull(app.secureStorage().getRefreshToken())
        // Refreshing with the old token must now throw ApiError with status 401; if nothing is
        // thrown, the cast of null fails the test.
        assertEquals(401, runCatching { server.backend.refresh(refresh, null) }.exceptionOrNull()
            .let { (it as stubs.apiserver.ApiError).status })
    }
}
