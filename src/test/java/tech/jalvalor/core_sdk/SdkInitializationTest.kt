/*
 * Checks that creating the SdkInitialization content provider starts the SDK. With an unknown key,
 * the config request and a CONFIG_EXCEPTION error must be sent while the initialize callback never
 * runs.
 */
package tech.jalvalor.core_sdk

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.testsupport.StandIn
import tech.jalvalor.testsupport.await

@RunWith(RobolectricTestRunner::class)
class SdkInitializationTest {

    @Test
    fun theProviderStartsTheSdkAndAnUnknownKeyIsReportedWithoutCallingBack() {
        val app = StandIn.configureApp(key = "unknown-key")
        Robolectric.setupContentProvider(SdkInitialization::class.java)
        var called = false
        CrackleSdk.initialize(app) { called = true }
        await { StandIn.hits("/sdk/config", "key=unknown-key").isNotEmpty() }
        await { StandIn.hits("/sdk/error").any { it.getString("body").contains("CONFIG_EXCEPTION") } }
        // The sleep and the main-looper idle let any late posted callback run before the test
        // asserts that none did.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(called)
    }
}
