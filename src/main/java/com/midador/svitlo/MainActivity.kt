/*
 * Hosts the Compose UI, shares one activity-scoped StatusViewModel and starts all background
 * refresh. onCreate requests an interstitial, then sets content. Inside, a one-shot effect loads
 * settings and status, checks alarms, starts the widget service, asks for notification permission
 * and enqueues a periodic network-bound worker. It then loops forever, refreshing widgets and
 * status. onNewIntent reads payment results through the viewModel field, which is assigned only
 * during composition. maybeShowInterstitial counts tab switches and shows an ad on every fifth for
 * non-Pro users.
 */
package com.midador.svitlo

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.midador.svitlo.ui.theme.SvitloTheme
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    private var interstitialAd: InterstitialAd? = null
    /**
     * Never reset and only advanced for non-Pro users, so ads fall on the 5th, 10th, 15th… switch.
     */
    private var tabSwitchCount = 0
    /**
     * Set only inside setContent, so reading it before the first composition throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: StatusViewModel

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents carrying a data URI count as payment results; the whole URI string is
        // verified, and the outcome picks the toast.
        intent.data?.let { uri ->
            val success = LiqPayHelper.verifyResultUrl(uri.toString(), this, viewModel)
            if (success) {
                Toast.makeText(
                    this,
                    "Svitlo Pro активовано!",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(this, "Помилка оплати", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Ініціалізація AdMob
        MobileAds.initialize(this) {}
        loadInterstitialAd()

        setContent {
            val vm: StatusViewModel = viewModel()
            viewModel = vm
            val context = LocalContext.current
            SvitloTheme(themeMode = vm.themeMode) {
                SvitloApp(vm = vm, onInterstitialToShow = { maybeShowInterstitial() })
            }

            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission()
            ) { }

            // Keyed on Unit, so it runs once when composition starts and is cancelled when
            // composition is disposed, which is what stops the endless loop below.
            LaunchedEffect(Unit) {
                vm.loadSettings(context)
                vm.load(context)
                val now = LocalTime.now()
                vm.checkUpcomingAlarms(now)

                WidgetUpdateService.start(context)

                // POST_NOTIFICATIONS is a runtime permission only from API 33; the launcher
                // callback ignores the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val powerWorkRequest = PeriodicWorkRequestBuilder<PowerUpdateWorker>(
                    15, TimeUnit.MINUTES
                ).setConstraints(constraints)
                    .build()

                // KEEP leaves an already enqueued PowerCheck untouched, so calling this on every
                // launch doesn't restart its 15-minute period, WorkManager's minimum.
                WorkManager.getInstance(context)
                    .enqueueUniquePeriodicWork(
                        "PowerCheck",
                        ExistingPeriodicWorkPolicy.KEEP,
                        powerWorkRequest
                    )

                // Each pass updates widgets, then reloads status, then waits 30 s, so starting at
                // 12:00:00 passes begin about 12:00:30, 12:01:00, plus the time each pass takes.
                while (true) {
                    SvitloWidget().updateAll(context)
                    vm.load(context)
                    delay(30000)
                }
            }
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // The reference is kept only after a successful load and cleared on failure, so no ad is
        // shown until a load completes.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) { interstitialAd = ad }
            override fun onAdFailedToLoad(error: LoadAdError) { interstitialAd = null }
        })
    }

    private fun maybeShowInterstitial() {
        // Pro users don't see interstitials
        val tempVm = androidx.lifecycle.ViewModelProvider(this)[StatusViewModel::class.java]
        if (tempVm.isPro) return

        tabSwitchCount++
        if (tabSwitchCount % 5 == 0 && interstitialAd != null) {
            interstitialAd?.show(this)
            // An interstitial can be shown only once, so the reference is dropped and a fresh one
            // is requested.
            interstitialAd = null
            loadInterstitialAd()
        }
    }
}
