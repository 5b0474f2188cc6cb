/*
 * Runs a started service that tracks Wi-Fi changes and, when the device leaves a matching home
 * network, generates a new attestation in the background. It keeps one notification that shows the
 * latest attestation, its QR code, the elapsed time and the distance. The notification is rebuilt
 * on each attestation broadcast, distance reading and duration alarm. A new attestation plays a
 * tone, stops old tracking, cancels the pending alarm, then installs a fresh duration alarm and,
 * with enough battery, a proximity alarm. Receivers are registered on the first start command and
 * unregistered in onDestroy only if that setup ran.
 */
package fr.welnomex.android.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fr.welnomex.android.R
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.task.AttestationTaskResult
import fr.welnomex.android.attestation.task.makeAttestation
import fr.welnomex.android.utils.ProximityInformer
import fr.welnomex.android.utils.SoundPlayer
import fr.welnomex.android.utils.WifiConnection
import fr.welnomex.android.utils.WifiConnectionState
import fr.welnomex.android.utils.getBatteryLevel
import fr.welnomex.android.utils.getWifiConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeneratorService : Service() {
    companion object {
        /**
         * Action of the duration alarm broadcast, prefixed with the class's qualified name; used
         * both by alarmPendingIntent and by the durationReceiver filter.
         */
        val DURATION_ALARM_ACTION =
            GeneratorService::class.qualifiedName + ".duration_alarm_action"
        const val CHANNEL_ID = "defaultChannel"
        const val NOTIFICATION_ID = 1
        /**
         * The old connection must have lasted at least this long, as reported by getDuration(),
         * before losing it counts as leaving home.
         */
        const val MIN_HOME_NETWORK_DURATION = 30000L // 30 seconds
        /**
         * Compared with getBatteryLevel(); below it the proximity alarm is not installed and the
         * subtext shows a low-battery warning.
         */
        const val LOW_BATTERY_THRESHOLD = 0.25f // 25%
        const val PROXIMITY_ALARM_DISTANCE = 1000f

        /**
         * startForegroundService is used only when asked, when the service is activated and on API
         * 26+; otherwise startService. Any exception from loading the config or starting is logged
         * and swallowed, so callers never see a failure.
         */
        fun start(context: Context, startForeground: Boolean = false) {
            try {
                val config = context.loadGeneratorServiceConfig()
                val serviceIntent = Intent(context, GeneratorService::class.java)
                if (startForeground && config.activated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (e: Exception) {
                Log.e(GeneratorService::class.java.name, "Cannot start service", e)
            }
        }

        const val DURATION_ALARM_DELAY = 3600000L // 60 minutes
        /**
         * Null on either side gives false, so two unknown addresses never count as equal.
         */
        fun areSameMac(mac1: String?, mac2: String?): Boolean {
            return if (mac1 == null || mac2 == null) false else mac1 == mac2
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder {
        throw UnsupportedOperationException()
    }

    /**
     * Each connectivity broadcast takes a new Wi-Fi snapshot through onNetworkEvent.
     */
    private val networkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onNetworkEvent()
        }
    }
    /**
     * A missing or wrongly typed "attestationData" extra yields null and clears the shown
     * attestation; updateNotification(true) then replays the tone and resets the alarms.
     */
    private val attestationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            latestAttestationData =
                intent.getSerializableExtra("attestationData") as? AttestationData
            updateNotification(true)
        }
    }
    /**
     * Fires when the attestation's time limit passes: plays the duration tone, ends distance
     * tracking and rebuilds the notification, which can now turn red.
     */
    private val durationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            Log.i(javaClass.name, "Duration alarm is triggered")
            triggerSoundAlarm()
            proximityInformer?.close()
            proximityInformer = null
            updateNotification(false)
        }
    }
    /**
     * Guards the one-time setup in onReceivedIntent and the teardown in onDestroy.
     */
    private var started = false
    private var config = GeneratorServiceConfig()
    /**
     * Previous Wi-Fi snapshot, compared with the new one in onNetworkEvent; null until the first
     * event.
     */
    private var connectionState: WifiConnection? = null
    val handler: Handler by lazy { Handler() }
    var latestAttestationData: AttestationData? = null
    private val alarmManager: AlarmManager by lazy { getSystemService(Context.ALARM_SERVICE) as AlarmManager }
    /**
     * The same PendingIntent (request code 1) is used to set the alarm and to cancel it, so cancel
     * matches the alarm that was set.
     */
    private val alarmPendingIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            this, 1, Intent(
                DURATION_ALARM_ACTION
            ), 0
        )
    }

    /**
     * Triggers at most once per installProximityAlarm: after the first crossing the timestamp is
     * no longer -1. Example: limit 1000, reading 1200 sounds the alarm, a later 1500 does not;
     * every reading still refreshes the notification.
     */
    private val distanceListener: (Float) -> Unit = { distance ->
        if (proximityAlarmTimestamp == -1L && distance > getMaxDistance()) {
            proximityAlarmTimestamp = SystemClock.elapsedRealtime()
            Log.i(javaClass.name, "Proximity alarm is triggered")
            triggerSoundAlarm()
        }
        updateNotification()
    }

    /**
     * Leaving home requires activation, a previous snapshot that was CONNECTED to a matching SSID
     * for at least 30 s, and a new SSID that does not match. The first call after startup has no
     * previous snapshot, so it only seeds connectionState.
     */
    fun onNetworkEvent() {
        val oldConnectionState = connectionState
        val newConnectionState = getWifiConnection()
        if (config.activated && oldConnectionState != null && oldConnectionState.state == WifiConnectionState.CONNECTED &&
            config.isMatchingWifiName(oldConnectionState.ssid) && !config.isMatchingWifiName(newConnectionState.ssid) &&
            oldConnectionState.getDuration() >= MIN_HOME_NETWORK_DURATION
        ) {
            Log.i(javaClass.name, "Leaving domestic network")
            onHomeLeave()
        }
        connectionState = newConnectionState
    }

    /**
     * Nothing is generated when AttestationData.create returns null.
     */
    private fun onHomeLeave() {
        Log.i(javaClass.name, "Leaving home, generating a new attestation...")
        CoroutineScope(Dispatchers.Main).launch {
            AttestationData.create(applicationContext)?.let { makeAttestation(it, applicationContext) }
        }
    }

    /**
     * Re-posting under NOTIFICATION_ID replaces the foreground notification; generated=true
     * carries the tone and alarm side effects of createNotification.
     */
    fun updateNotification(generated: Boolean = false) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(
            NOTIFICATION_ID, createNotification(generated = generated)
        )
    }

    /**
     * The duration tone stays silent while the current SSID matches the home network.
     */
    fun triggerSoundAlarm() {
        if (!config.isMatchingWifiName(connectionState?.ssid)) {
            config.durationToneUri?.let {
                SoundPlayer.playSound(this@GeneratorService, it)
            }
        }
    }

    /**
     * Asks the kind's durationAlert for a limit per reason, drops nulls and keeps the largest; -1
     * when there is no data, no reasons or no limit. Example: limits 3600000 and null give
     * 3600000.
     */
    private fun getMaxDuration(): Int {
        return latestAttestationData?.let { data ->
            data.circumstances?.reasons?.mapNotNull {
                data.attestationKind?.durationAlert?.invoke(it)
            }?.maxOrNull()
        } ?: -1
    }

    /**
     * Same reduction over distanceAlert; e.g. limits 1000 and 2000 give 2000, none gives -1.
     */
    private fun getMaxDistance(): Int {
        return latestAttestationData?.let { data ->
            data.circumstances?.reasons?.mapNotNull {
                data.attestationKind?.distanceAlert?.invoke(it)
            }?.maxOrNull()
        } ?: -1
    }


    /**
     * Sets an exact wakeup at attestation date plus maximum duration, even in idle mode. Example:
     * date 10:00 plus one hour rings at 11:00; if it is already 11:05, no alarm is set.
     */
    private fun installDurationAlarm() {
        val date = latestAttestationData?.circumstances?.date
        val maxDuration = getMaxDuration()
        if (date != null && maxDuration != -1) {
            val alarmDate = date + maxDuration
            if (alarmDate > System.currentTimeMillis()) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    alarmDate,
                    alarmPendingIntent
                )
            }
        }
    }

    /**
     * Non-null only while distance tracking runs; closed and cleared on a new attestation or a
     * duration alarm.
     */
    var proximityInformer: ProximityInformer? = null
    /**
     * -1 means the proximity alarm has not fired for the current tracking session.
     */
    var proximityAlarmTimestamp: Long = -1

    /**
     * Resets the trigger so distanceListener can fire again, and tracks only when some reason has
     * a distance limit.
     */
    private fun installProximityAlarm() {
        val maxDistance = getMaxDistance()
        if (maxDistance != -1) {
            proximityAlarmTimestamp = -1
            proximityInformer = ProximityInformer.create(this, distanceListener)
            Log.i(javaClass.name, "Proximity informer status: working=${proximityInformer?.working}")
        }
    }

    /**
     * The config is reloaded on every start command, while receivers, channel, foreground
     * notification and the first snapshot are set up once. The channel must exist and the latest
     * attestation be loaded before startForeground builds the first notification.
     */
    private fun onReceivedIntent() {
        config = loadGeneratorServiceConfig()
        if (!config.activated) {
            stopSelf()
        }
        if (!started) {
            Log.i(javaClass.name, "Starting service")
            LocalBroadcastManager.getInstance(this).registerReceiver(
                attestationReceiver, IntentFilter(AttestationTaskResult.NEW_ATTESTATION_ACTION)
            )
            registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            registerReceiver(durationReceiver, IntentFilter(DURATION_ALARM_ACTION))
            started = true
            createNotificationChannel()
            latestAttestationData = Attestation.getLatestAttestation(this)?.attestationData
            startForeground(NOTIFICATION_ID, createNotification())
            onNetworkEvent()
        }
    }

    /**
     * On any failure the service shows a toast, saves a deactivated config and stops;
     * START_NOT_STICKY keeps the system from restarting it. On success START_REDELIVER_INTENT asks
     * for a restart with the last intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            onReceivedIntent()
        } catch (e: Exception) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            Log.e(javaClass.name, "Exception when starting service, disabling it", e)
            GeneratorServiceConfig(false).save(this)
            stopSelf()
            return Service.START_NOT_STICKY
        }
        return Service.START_REDELIVER_INTENT
    }

    /**
     * The channel has no sound of its own because tones are played separately through SoundPlayer.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "COVID-19 attestation channel"
            val description = "Canal de notification pour le générateur d'attestations"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            channel.enableVibration(true)
            channel.shouldVibrate()
            channel.setSound(null, null)
            // Add the channel
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Without an attestation the title falls back to a fixed text.
     */
    private fun getNotificationTitle(): String {
        return latestAttestationData?.let { data ->
            getString(data.attestationKind.usualName) + " " +
                    data.circumstances.reasonsText + " de " +
                    data.personalData.firstName + " " + data.personalData.lastName
        } ?: "Aucune attestation de déplacement"
    }

    private fun getNotificationContent(): String? {
        return latestAttestationData?.personalData?.let { data ->
            "Résidant ${data.street} à ${data.town?.name}"
        }
    }

    fun isBatteryLow(): Boolean {
        return getBatteryLevel() < LOW_BATTERY_THRESHOLD
    }

    /**
     * The battery warning takes precedence over distance. Distance is truncated to whole metres
     * and shown with one decimal: 1234.7 gives 1234, then "1.2 km".
     */
    private fun getNotificationSubText(): String? {
        val distance = proximityInformer?.currentDistance

        return if (isBatteryLow()) {
            "Niveau de batterie bas !"
        } else if (distance != null) {
            distance.toInt().let { "${it / 1000}.${it / 100 % 10} km" }
        } else null
    }

    /**
     * With generated=true the tone plays and the old tracking and alarm are cleared before new
     * ones may be installed below; otherwise the notification turns red once a limit is exceeded.
     */
    private fun createNotification(generated: Boolean = false): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name).setContentTitle(getNotificationTitle())
        var important = false
        latestAttestationData?.let { data ->
            builder.setContentText(getNotificationContent())
            builder.setUsesChronometer(true)
            builder.setWhen(data.circumstances.date)
            builder.setShowWhen(true)
        }
        if (generated) {
            important = true
            config.getToneUri(this)?.let { SoundPlayer.playSound(this, it) }
            proximityInformer?.close()
            proximityInformer = null
            alarmManager.cancel(alarmPendingIntent)
        }
        getNotificationSubText()?.let { builder.setSubText(it) }
        try {
            // The QR code is regenerated from the stored attestation on every rebuild; on failure
            // the notification is posted without the picture.
            Attestation.getLatestAttestation(this)?.generateQRCode(512 to 256)?.let { bitmap ->
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            }
        } catch (e: Exception) {
            Log.e(javaClass.name, "Cannot load the bitmap to the notification", e)
        }
        // Alarms are installed only when a duration tone is configured; low battery skips distance
        // tracking.
        if (generated && config.durationTone != null) {
            installDurationAlarm()
            if (!isBatteryLow()) {
                installProximityAlarm()
            }
        } else {
            // Example: maximum 3600000 and elapsed 4000000 mark the duration as exceeded.
            val maxDuration = getMaxDuration()
            val duration = latestAttestationData?.circumstances?.duration ?: 0
            val durationExceeded = maxDuration != -1 && duration > maxDuration
            val currentDistance = proximityInformer?.currentDistance ?: 0f
            val distanceExceeded = getMaxDistance() != -1 && currentDistance > getMaxDistance()
            if (durationExceeded || distanceExceeded) {
                builder.setColor(Color.RED)
                builder.setColorized(true)
                important = true
            }
        }
        // Frequent distance refreshes then update the notification without alerting again.
        if (!important) {
            // Silent notification
            builder.setOnlyAlertOnce(true)
        }
        // Add a pending intent
        val intent = Intent(this@GeneratorService, MainActivity::class.java)
        // The "goto" extra tells MainActivity which screen to open; SINGLE_TOP reuses an instance
        // already on top.
        intent.putExtra("goto", R.id.nav_attestation)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        builder.setContentIntent(pendingIntent)
        builder.priority =
            if (important) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
        return builder.build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs only after setup, since unregistering a receiver that was never registered
        // throws.
        if (started) {
            stopForeground(true)

            LocalBroadcastManager.getInstance(this).unregisterReceiver(attestationReceiver)
            unregisterReceiver(networkReceiver)
            unregisterReceiver(durationReceiver)
            proximityInformer?.close()
        }
    }

}
