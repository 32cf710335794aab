/*
 * Runs as a foreground service that requests high-accuracy fused location fixes and forwards each
 * one over a SignalR hub connection. onCreate acquires a partial wake lock, shows the foreground
 * notification, builds and connects the hub, then starts location requests, and onDestroy undoes
 * these steps. Each fix passes from locationCallback into the inner LocationListener, which stores
 * it in mLastLocation and then either invokes TrackLocation with latitude, longitude and the
 * companion's wayBillId or tries to reconnect. Hub callbacks only log, and stopTracking sets a
 * flag so that later fixes are ignored.
 */
package com.obvavio.trucktracking.locationService

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.selderen.dotnetcoresignalrclient.HubConnection
import com.selderen.dotnetcoresignalrclient.HubConnectionListener
import com.selderen.dotnetcoresignalrclient.HubEventListener
import com.selderen.dotnetcoresignalrclient.HubMessage
import com.selderen.dotnetcoresignalrclient.WebSocketHubConnectionP2

@SuppressLint("MissingPermission")
class BackgroundLocationService : Service(), HubConnectionListener, HubEventListener {

    /**
     * Assigned in onCreate. onDestroy reads it inside a try, so an unassigned lateinit throws
     * there and that catch absorbs it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Returned by onBind, so a bound client can reach this instance through the binder's service
     * property.
     */
    private val binder = LocationServiceBinder()

    private var mLocationListener: LocationListener? = null
    private var mLocationManager: LocationManager? = null

    /**
     * Milliseconds: 30000 is the 30-second desired interval passed to the location request.
     */
    private val LOCATION_INTERVAL = 30000

    private var LOCATION_DISTANCE = 0

    /**
     * Set true only by stopTracking and reset to false in onCreate. While it is true,
     * onLocationChanged returns before storing or sending anything.
     */
    private var stopService: Boolean = false

    private var notificationManager: NotificationManager? = null

    /**
     * Assigned in initSignalRWS during onCreate. onLocationChanged and onDestroy both read it and
     * assume it is set.
     */
    private lateinit var connection: HubConnection

    /**
     * LOCATION_INTERVAL is declared above, so it already holds 30000 when this initializer runs.
     * Fixes are wanted about every 30 s but may arrive as close as 5 s apart, and the first one is
     * not held back for accuracy.
     */
    private val locationRequest: LocationRequest =
        LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL.toLong())
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(5000)
            .build()


    private var mLastLocation: Location? = null

    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    /**
     * One callback for every request, so a repeated startTracking replaces its earlier request and
     * onDestroy can remove it. Each fix goes through the same LocationListener handling.
     */
    private val locationCallback = object : LocationCallback() {
        // Constructing this listener runs its init, which overwrites mLastLocation with an empty
        // fused-provider Location. This works only because mLastLocation is declared earlier; if
        // it came later, its null initializer would run afterwards.
        private val fusedLocationListener = LocationListener(LocationManager.FUSED_PROVIDER)

        override fun onLocationResult(locationResult: LocationResult) {
            // Only the newest location in a batch is forwarded, and a batch without one is
            // skipped.
            locationResult.lastLocation?.let { fusedLocationListener.onLocationChanged(it) }
        }
    }

    private inner class LocationListener(provider: String) : android.location.LocationListener {
        init {
            mLastLocation = Location(provider)
        }

        override fun onLocationChanged(location: Location) {
            if (stopService) {
                return
            }
            mLastLocation = location
            Log.i(TAG, "LocationChanged: $location")

            // All three arguments go as strings. wayBillId is read on every fix, so a change made
            // through setWayBillId applies to the next send.
            if (connection.isConnected) {
                connection.invoke(
                    "TrackLocation",
                    location.latitude.toString(),
                    location.longitude.toString(),
                    wayBillId
                )
            } else {
                // This fix is not sent or queued. Only a later fix is sent, once the connection is
                // up.
                connect()
            }
        }

        /**
         * The provider and status callbacks only log and do not change tracking.
         */
        override fun onProviderDisabled(provider: String) {
            Log.e(TAG, "onProviderDisabled: $provider")
        }

        override fun onProviderEnabled(provider: String) {
            Log.e(TAG, "onProviderEnabled: $provider")
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.e(TAG, "onStatusChanged: $status")
        }
    }

    inner class LocationServiceBinder : Binder() {
        val service: BackgroundLocationService
            get() = this@BackgroundLocationService
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate called")
        // Resets the flag so that an instance recreated after stopTracking processes fixes again.
        stopService = false

        try {

            val mPowerManager =
                getSystemService(Context.POWER_SERVICE) as PowerManager

            // A partial wake lock keeps the CPU running with the screen off. It is acquired
            // without a timeout, so it stays held until onDestroy releases it.
            wakeLock = mPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "BackgroundLocationService:WakeLock"
            )

            wakeLock.acquire()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        // Promotes the service to the foreground using the notification from getNotification,
        // which also creates the channel on API 26 and above.
        startForeground(12345678, getNotification())
        // Runs before startTracking, so connection is assigned before the first fix reads
        // connection.isConnected.
        initSignalRWS()

        mFusedLocationClient =
            LocationServices.getFusedLocationProviderClient(this)

        // Must follow the assignment of mFusedLocationClient above, because startTracking uses it.
        startTracking()

    }

    private fun initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager =
                applicationContext.getSystemService(LOCATION_SERVICE) as LocationManager
        }
    }

    /**
     * Updates are delivered on the main looper, so fix handling and hub sends run on the main
     * thread. A missing runtime permission surfaces as the SecurityException caught below.
     */
    @SuppressLint("MissingPermission")
    fun startTracking() {
        try {
            mFusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (ex: java.lang.SecurityException) {
            ex.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }
    }

    /**
     * The flag is set first, so fixes delivered before the callbacks are removed are ignored.
     * stopSelf then asks the system to stop the service.
     */
    fun stopTracking() {
        stopService = true
        onDestroy()
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy called")

        try {
            // Releasing a wake lock that is not held throws, so the lock is released only when
            // held.
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (mLocationManager != null) {
            try {
                if (mLocationListener != null)
                    mLocationManager!!.removeUpdates(mLocationListener!!)
                stopForeground(true)
            } catch (ex: Exception) {
                Log.i(TAG, "fail to remove location listeners, ignore", ex)
            }

        }

        // Removes the request that startTracking registered with this same callback object.
        mFusedLocationClient.removeLocationUpdates(locationCallback)

        // Undoes the listener and "Send" registrations made in initSignalRWS, then closes the
        // connection.
        connection.removeListener(this)
        connection.unSubscribeFromEvent("Send", this)
        connection.disconnect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY lets the system recreate the service after it is killed. Recreation runs
        // onCreate again, which restarts tracking and the hub connection.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true makes the system call onRebind when a client binds again.
        return true
    }

    private fun getNotification(): Notification {
        // The same id is used for both the builder and the channel, so the notification lands in
        // the channel created below.
        val channelId = getString(R.string.default_notification_channel_id)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("Tracking")
            .setContentText("Tracking app started")
            .setAutoCancel(true)
            .setSound(soundUri)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // check for Build >= API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26. Creating the channel again with the
            // same id does not produce a duplicate.
            val channel = NotificationChannel(
                channelId,
                "Tracking Channel", // The user-visible name of the channel.
                NotificationManager.IMPORTANCE_DEFAULT
            )

            manager.createNotificationChannel(channel)
        }

        return builder.build()
    }

    private fun initSignalRWS() {

        // The token is read once when the connection is built and is kept for as long as this
        // connection exists.
        connection = WebSocketHubConnectionP2(
            Constants.SignalRBaseURL,
            GlobalVariable.getToken(this).toString()
        )

        connection.addListener(this)
        // Hub "Send" events are routed to onEventMessage.
        connection.subscribeToEvent("Send", this)

        connect()
    }

    private fun connect() {
        // A failed connect is only logged. The next fix that finds the hub disconnected tries
        // again.
        try {
            connection.connect()
        } catch (e: Exception) {
            e.message?.let { writeLine(it) }
        }
    }

    override fun onEventMessage(message: HubMessage) {
        // Gson serializes the arguments only to make them readable in the log.
        writeLine("Event message: " + message.target + "\n" + Gson().toJson(message.arguments))
    }

    override fun onConnected() {
        writeLine("Connected")
    }

    override fun onDisconnected() {
        writeLine("Disconnected")
    }

    override fun onMessage(message: HubMessage) {
        writeLine(message.target + "\n" + Gson().toJson(message.arguments))
    }

    override fun onError(exception: Exception) {
        exception.message?.let { writeLine(it) }
    }

    /**
     * Posts the message to the main looper, so logging happens on the main thread whichever thread
     * the hub callback used.
     */
    private fun writeLine(message: String) {
        Handler(applicationContext.mainLooper).post(Runnable {
            Log.d(TAG, message)
        })
    }

    companion object {

        private const val TAG = "LocationService"

        /**
         * Lives in the companion, so it is shared across service instances and keeps "0" until it
         * is set. Its setter is private, so callers change it through setWayBillId.
         */
        var wayBillId = "0"
            private set

        fun setWayBillId(wayBillId: String) {
            this.wayBillId = wayBillId
        }
    }
}
