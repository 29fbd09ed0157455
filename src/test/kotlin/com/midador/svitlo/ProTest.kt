package com.midador.svitlo

import android.content.Intent
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.liqpay.LiqPayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// Pro from the payment result link, and the interstitials that Pro turns off.
@RunWith(RobolectricTestRunner::class)
class ProTest {
    @get:Rule
    val app = FreshApp()

    private fun switchTabs(times: Int, activity: MainActivity) = repeat(times) {
        activity.tap(listOf("Локації", "Статус")[it % 2])
    }

    @Test
    fun paymentLinkTurnsProOnOnlyForAPaidOrder() {
        val controller = launchApp()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("svitlo://payment")))
        assertEquals("Помилка оплати", ShadowToast.getTextOfLatestToast())
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("svitlo://payment?order_id=order-1"))
        controller.newIntent(link)
        assertEquals("Помилка оплати", ShadowToast.getTextOfLatestToast())
        assertFalse(controller.get().vm.isPro)
        LiqPayService.markPaid("order-1")
        controller.newIntent(link)
        assertEquals("Svitlo Pro активовано!", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().vm.isPro)
        waitUntil("Pro to be stored") { stored(booleanPreferencesKey("is_pro")) == true }
        val restarted = launchApp().get()
        waitUntil("Pro after a restart") { restarted.vm.isPro }
    }

    @Test
    fun nonProUserSeesAnInterstitialOnTheFifthTabSwitch() {
        val activity = launchApp().get()
        val shown = InterstitialAd.shownCount
        switchTabs(4, activity)
        assertEquals(shown, InterstitialAd.shownCount)
        switchTabs(1, activity)
        assertEquals(shown + 1, InterstitialAd.shownCount)
    }

    @Test
    fun proUserNeverSeesInterstitials() {
        editSettings { it[booleanPreferencesKey("is_pro")] = true }
        val activity = launchApp().get()
        waitUntil("Pro from the settings") { activity.vm.isPro }
        val shown = InterstitialAd.shownCount
        switchTabs(10, activity)
        assertEquals(shown, InterstitialAd.shownCount)
    }
}
