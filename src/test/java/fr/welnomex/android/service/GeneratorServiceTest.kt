/*
 * Tests GeneratorService directly. It shows a foreground notification describing the profile's
 * attestation and watches connectivity to tell when a home Wi-Fi network is left; that name may
 * use * wildcards. On leaving, it regenerates the latest attestation and plays a tone chosen by
 * battery level. It also schedules an alarm for the largest time limit among an attestation's
 * reasons, and turns location updates into a distance in the notification. New attestations reach
 * it as local broadcasts, and each test saves a config before building the service through
 * startService.
 */
package fr.welnomex.android.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fr.welnomex.android.R
import fr.welnomex.android.completeProfile
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.AttestationKind
import fr.welnomex.android.attestation.model.Circumstances
import fr.welnomex.android.attestation.model.Reason
import fr.welnomex.android.attestation.task.AttestationTaskResult
import fr.welnomex.android.connectWifi
import fr.welnomex.android.idle
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.model.save
import fr.welnomex.android.screen
import fr.welnomex.android.utils.SoundPlayer
import fr.welnomex.android.viewer.AttestationFragment
import java.time.Duration
import java.util.EnumSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class GeneratorServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Three distinct media URIs let each test tell which tone was played.
     */
    private val generationTone = Uri.parse("content://media/internal/audio/media/1")
    private val batteryTone = Uri.parse("content://media/internal/audio/media/2")
    private val durationTone = Uri.parse("content://media/internal/audio/media/3")
    private val profile = completeProfile

    init {
        profile.save(context)
        SoundPlayer.active = true // the app is not on screen
        for (tone in listOf(generationTone, batteryTone, durationTone)) {
            // Each URI is registered with the shadow media player, with a 1000 ms duration and no
            // preparation delay, so it can be loaded as a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
    }

    /**
     * ago defaults to ten minutes, so the attestation date is 600000 ms before now.
     */
    private fun data(kind: AttestationKind, reason: Reason, ago: Long = 600_000) =
        AttestationData(profile, Circumstances(EnumSet.of(reason), System.currentTimeMillis() - ago, null), kind)

    private fun startService(config: GeneratorServiceConfig): GeneratorService {
        config.save(context)
        // create then startCommand(0, 1) runs onCreate and onStartCommand with no flags and start
        // id 1.
        return Robolectric.buildService(GeneratorService::class.java).create().startCommand(0, 1).get()
    }

    private fun announce(data: AttestationData) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent(AttestationTaskResult.NEW_ATTESTATION_ACTION).putExtra("attestationData", data))
        idle()
    }

    /**
     * The notification under NOTIFICATION_ID is fetched again on each call, so every check sees
     * its latest state.
     */
    private fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(GeneratorService.NOTIFICATION_ID)
    private fun played() = shadowOf(SoundPlayer.mediaPlayer).dataSource
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * A sticky broadcast stays available to later ACTION_BATTERY_CHANGED registrations. The level
     * over a scale of 100 gives the percent directly.
     */
    private fun battery(percent: Int) = context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100))
    /**
     * Leaving is detected from the service's log line, logged under its class name as the tag.
     */
    private fun leftHome() = ShadowLog.getLogsForTag(GeneratorService::class.java.name).any { it.msg == "Leaving domestic network" }

    @Test
    fun leavingTheHomeNetworkRegeneratesTheAttestation() {
        // An earlier attestation must exist so that leaving has something to regenerate.
        Attestation.create(context, data(AttestationKind.curfew, Reason.animaux)).generateAttestation()
        connectWifi("Maison")
        // Mais* matches the connected Maison, so the service starts on the home network.
        val service = startService(GeneratorServiceConfig(activated = true, wifiName = "Mais*", generationTone = generationTone.toString()))
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("attestation de couvre-feu animaux de Marie Curie", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Résidant 36 quai de Béthune à Lyon", shown.extras.getString(NotificationCompat.EXTRA_TEXT))

        // A 31 s stay on the home network counts as enough here, whereas the 10 s stay in the
        // later test does not.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        connectWifi(null)
        // CONNECTIVITY_ACTION is sent by hand so that the service looks at the network again.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // idle is given a condition so it waits for generation to finish, which the toast reports.
        idle { ShadowToast.getTextOfLatestToast() == "Attestation : générée" }
        val second = Attestation.getLatestAttestation(context)!!.attestationData
        assertEquals(AttestationKind.curfew to EnumSet.of(Reason.animaux), second.attestationKind to second.circumstances.reasons)
        // The new attestation keeps the kind and reasons but takes the current time as its date,
        // within a minute. Only one attestation file is left afterwards.
        assertTrue(System.currentTimeMillis() - second.circumstances.date < 60_000)
        assertEquals(1, context.filesDir.resolve("attestations").list()!!.size)
        idle { played() == DataSource.toDataSource(context, generationTone) }

        // tapping the notification shows the attestation
        val tap = shadowOf(notification().contentIntent).savedIntent
        // A separate activity, already on the profile screen, receives the tap intent as a new
        // intent and must switch to the attestation.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.get().open(R.id.nav_profile)
        app.newIntent(tap)
        idle()
        assertTrue(app.get().screen() is AttestationFragment)
    }

    @Test
    fun passedDurationAlarmSoundsAndColoursTheNotification() {
        connectWifi("Bureau")
        startService(GeneratorServiceConfig(activated = true, wifiName = "Maison", durationTone = durationTone.toString()))
        // ago is one second short of an hour, so the alarm falls due one second from now.
        val data = data(AttestationKind.curfew, Reason.animaux, ago = 3_600_000L - 1_000)
        announce(data)
        // The single alarm is set at the attestation date plus one hour for the animaux reason.
        assertEquals(data.circumstances.date + 3_600_000L, alarms().single().triggerAtTime)
        assertNotEquals(Color.RED, notification().color)

        // The wait of 1.1 s passes the one-second remainder before the alarm is fired by hand.
        Thread.sleep(1_100)
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarms().single())
        idle()
        // Once the alarm fires, the notification turns red and the duration tone plays.
        assertEquals(Color.RED, notification().color)
        assertEquals(DataSource.toDataSource(context, durationTone), played())
    }

    @Test
    fun homeNetworkNamesMatchWithWildcards() {
        // * matches any run of characters, including none. The whole name must match, so extra
        // text before or after fails. A dot matches only itself, and a blank pattern or a null
        // name never matches.
        val config = GeneratorServiceConfig(wifiName = "Mais*")
        assertTrue(config.isMatchingWifiName("Maison") && config.isMatchingWifiName("Mais"))
        assertFalse(config.isMatchingWifiName("La Maison") || config.isMatchingWifiName(null))
        assertTrue(GeneratorServiceConfig(wifiName = "*box*").isMatchingWifiName("Livebox-12AB"))
        assertFalse(GeneratorServiceConfig(wifiName = "Maison").isMatchingWifiName("Maison2"))
        assertFalse(GeneratorServiceConfig(wifiName = "a.b").isMatchingWifiName("axb"))
        assertFalse(GeneratorServiceConfig(wifiName = " ").isMatchingWifiName(" "))
    }

    @Test
    fun batteryToneTakesOverWhenTheBatteryIsLow() {
        // At 80 % the generation tone is chosen, and at 25 % the battery tone replaces it. Without
        // a battery tone the generation tone stays, and with neither tone the result is null.
        val config = GeneratorServiceConfig(generationTone = generationTone.toString(), batteryTone = batteryTone.toString())
        battery(80)
        assertEquals(generationTone, config.getToneUri(context))
        battery(25)
        assertEquals(batteryTone, config.getToneUri(context))
        assertEquals(generationTone, config.copy(batteryTone = null).getToneUri(context))
        assertNull(GeneratorServiceConfig().getToneUri(context))
    }

    @Test
    fun onlyALongEnoughStayOnAMatchingHomeNetworkCountsAsLeaving() {
        Attestation.create(context, data(AttestationKind.curfew, Reason.sante)).generateAttestation()
        val home = GeneratorServiceConfig(activated = true, wifiName = "Maison*")
        // Each run starts on Maison and stays for stay seconds on the shadow clock. It then
        // switches to the network named by to, where null means no Wi-Fi. Finally it calls
        // onNetworkEvent directly after clearing the log, so only this run's message counts.
        fun leave(config: GeneratorServiceConfig, stay: Long, to: String?): Boolean {
            connectWifi("Maison")
            val service = startService(config)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(stay))
            connectWifi(to)
            ShadowLog.reset()
            service.onNetworkEvent()
            return leftHome()
        }
        // A config that is not activated makes the service stop itself straight away.
        assertTrue(shadowOf(startService(GeneratorServiceConfig())).isStoppedBySelf)
        assertFalse(leave(home.copy(activated = false), 60, null))
        assertFalse(leave(home, 10, null))
        // Maison-5G also matches Maison*, so moving to it still counts as home.
        assertFalse(leave(home, 60, "Maison-5G"))
        assertTrue(leave(home, 60, "Bureau"))
    }

    @Test
    fun alarmsFollowTheLargestLimitOfTheReasons() {
        // Fine location is granted so that the service can ask for location updates when a reason
        // has a distance limit.
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        connectWifi(null)
        val service = startService(GeneratorServiceConfig(activated = true, durationTone = durationTone.toString()))
        // travail alone gives neither an alarm nor a proximityInformer.
        announce(data(AttestationKind.curfew, Reason.travail, ago = 0))
        assertTrue(alarms().isEmpty())
        assertNull(service.proximityInformer)

        val sport = AttestationData(profile, Circumstances(EnumSet.of(Reason.travail, Reason.sport), System.currentTimeMillis(), null), AttestationKind.lockdown2)
        announce(sport)
        // With travail and sport together, sport's three hours is the largest limit and sets the
        // single alarm, and a proximityInformer is created.
        assertEquals(sport.circumstances.date + 3 * 3_600_000L, alarms().single().triggerAtTime)
        assertNotNull(service.proximityInformer)

        // the distance walked shows under the notification, and past 20 km colours it
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        // Each location first advances the clock two minutes, then stamps both wall time and
        // elapsed time, so successive locations look fresh and in order.
        fun at(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
            this.latitude = latitude
            longitude = 4.8
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        gps.simulateLocation(at(45.75))
        // 0.021 degrees of latitude is about 2.3 km (0.021 × 111.2 km), shown with one decimal.
        gps.simulateLocation(at(45.771))
        idle()
        assertEquals("2.3 km", notification().extras.getString(NotificationCompat.EXTRA_SUB_TEXT))
        assertNotEquals(Color.RED, notification().color)
        // 45.96 lies about 23 km north of the first location (0.21 × 111.2 km), which is past 20
        // km.
        gps.simulateLocation(at(45.96))
        idle()
        assertEquals(Color.RED, notification().color)
        announce(data(AttestationKind.curfew, Reason.travail, ago = 0)) // no distance limit: the old distance goes
        assertNull(notification().extras.getString(NotificationCompat.EXTRA_SUB_TEXT))

        // At 10 % the sub-text shows the low-battery warning once updateNotification rebuilds the
        // notification.
        battery(10)
        service.updateNotification()
        assertEquals("Niveau de batterie bas !", notification().extras.getString(NotificationCompat.EXTRA_SUB_TEXT))
    }
}
