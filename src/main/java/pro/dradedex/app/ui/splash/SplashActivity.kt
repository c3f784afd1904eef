package pro.dradedex.app.ui.splash

import android.content.Intent
import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.EntryPointAccessors
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.main.MainActivity

/**
 * The launcher. A logged-in user goes on to MainActivity, anyone else to LoginActivity; logged in
 * means what both activities' guards check, SecureStorage holding an access and a refresh token.
 */
@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val secureStorage = EntryPointAccessors
            .fromApplication(applicationContext, ServiceEntryPoint::class.java)
            .secureStorage()
        val target = if (secureStorage.isLoggedIn()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        finish()
    }
}
