/*
 * Main screen of the truck-tracking app: it hosts the navigation graph, a toolbar greeting, a
 * bottom bar with trip and settings tabs and a barcode button, and it binds to
 * BackgroundLocationService. onCreate registers for EventBus, sets up the toolbar and
 * navController, attaches observers to HomeViewModel, binds and starts the location service, then
 * wires the bottom bar. Once the binding connects, onServiceConnected stores gpsService and calls
 * startTracking, which may go through a permission request and come back via
 * onRequestPermissionsResult. A logout that succeeds, reported through logoutLiveData, ends in
 * stopTracking, which unbinds and stops the service.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.obvavio.trucktracking.eventBus.FCMEvent
import com.obvavio.trucktracking.listeners.OnTitleSet
import com.obvavio.trucktracking.locationService.BackgroundLocationService
import com.obvavio.trucktracking.model.ActiveWayBill
import com.obvavio.trucktracking.model.ResultsResponse
import com.obvavio.trucktracking.model.WayBill
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.tools.PermissionUtils
import com.obvavio.trucktracking.ui.BaseActivity
import com.obvavio.trucktracking.ui.detailWayBillDeliveryAddresses.DetailWayBillDeliveryAddressesFragment
import com.obvavio.trucktracking.ui.home.HomeFragment
import com.obvavio.trucktracking.ui.home.HomeViewModel
import com.obvavio.trucktracking.ui.qrScannerModule.QrScannerActivity
import com.obvavio.trucktracking.ui.settings.SettingsFragment
import com.selderen.dotnetcoresignalrclient.HubConnection
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the OnTitleSet listener, so whoever holds it as that listener can write straight into
 * titleTextView.
 */
class MainActivity : BaseActivity(), OnTitleSet  {

    private var connection: HubConnection? = null
    lateinit var homeViewModel: HomeViewModel
    lateinit var navController: NavController
    /**
     * Non-null only while bound: onServiceConnected fills it from the binder and
     * onServiceDisconnected clears it, so the !! uses in startTracking depend on running at or
     * after that callback.
     */
    var gpsService: BackgroundLocationService? = null
    lateinit var progressBar: ProgressBar
    lateinit var toolbarTitleTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var settingsButton: Button
    lateinit var tripButton: Button
    lateinit var settingRedBarImageView: ImageView
    lateinit var tripsRedBarImageView: ImageView
    lateinit var logoutTextView: TextView
    /**
     * Becomes true once startTracking hands off to the service and false again in stopTracking.
     */
    var mTracking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // EventBus throws when the same subscriber registers twice, hence the check; onDestroy
        // removes the registration.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        // drawToolbar runs first because it assigns navController, which the bottom-bar click
        // handlers use. The observers added in setupViewModel touch logoutTextView, which is only
        // assigned in drawBottomLayout. LiveData delivers to observers only once the activity is
        // at least started, after onCreate has returned.
        drawToolbar()
        setupViewModel()
        // Binding completes asynchronously, so tracking begins later in onServiceConnected, not
        // here.
        prepareLocationService()
        drawBottomLayout()

    }


    /**
     * Runs on the main thread for every posted FCMEvent. The event's content is not read; it only
     * triggers a fresh trip list fetch with the stored token, and without a token nothing is
     * fetched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFCMEvent(fcmEvent: FCMEvent) {
        val token = GlobalVariable.getToken(this)
        token?.let {
            homeViewModel.getTripsList(it)
        }


    }


    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed. Starting it as a foreground
     * service as well keeps it alive on its own after the activity unbinds. The running check
     * avoids a second start.
     */
    private fun prepareLocationService() {
        val intent = Intent(this, BackgroundLocationService::class.java)
        bindLocationService(intent)
        if (!isMyServiceRunning(BackgroundLocationService::class.java)) {
            ContextCompat.startForegroundService(applicationContext, intent)
        }
    }

    private fun bindLocationService(intent: Intent) {
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Matches by fully qualified class name against every running service; Int.MAX_VALUE puts no
     * cap on how many are returned.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun setupViewModel() {
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // A stored token equal to "0" skips sending the FCM token, and a null token is skipped by
        // the let.
        if (GlobalVariable.getToken(this) != "0") {
            GlobalVariable.getToken(this)?.let { homeViewModel.detectFcmToken(it, this.applicationContext) }
        }
        homeViewModel.activeWayBillLiveData.observe(this, object : Observer<ActiveWayBill> {
            // Shows the new waybill id and hands it to the service as a string through a static
            // setter; stopTracking later resets that value to "0".
            override fun onChanged(activeWayBill: ActiveWayBill) {
                showToast(activeWayBill.activeWayBillId.toString())
                BackgroundLocationService.setWayBillId(activeWayBill.activeWayBillId.toString())
            }
        })
        homeViewModel.logoutLiveData.observe(this, object : Observer<Boolean> {
            // The logout button was disabled on click and is re-enabled here whatever the outcome.
            // Only a true result clears the session and stops tracking.
            override fun onChanged(t: Boolean) {
                logoutTextView.isEnabled = true
                if (t) {
                    logoutAndRestart()
                    stopTracking()
                }
            }
        })


        homeViewModel.responseErrorLiveData.observe(this, object : Observer<ResultsResponse<String>> {
            // Both error observers re-enable the logout button and hide the loader. postValue
            // queues the change to the main thread, where the showLoader observer below sets the
            // progress bar to GONE.
            override fun onChanged(responseError: ResultsResponse<String>) {
                logoutTextView.isEnabled = true

                homeViewModel.showLoader.postValue(false)
                showToast(responseError.message)
            }
        })
        homeViewModel.networkErrorLiveData.observe(this, object : Observer<ResultsResponse<String>> {
            override fun onChanged(networkError: ResultsResponse<String>) {
                logoutTextView.isEnabled = true
                homeViewModel.showLoader.postValue(false)
                showToast(networkError.message)
            }
        })
        homeViewModel.showLoader.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                if (t)
                    // GONE rather than INVISIBLE, so the hidden progress bar takes no layout
                    // space.
                    progressBar.visibility = View.VISIBLE
                else
                    progressBar.visibility = View.GONE
            }
        })
    }

    private fun drawToolbar() {
        // The toolbar is tied to navController, but its built-in title and up arrow are turned
        // off; titles go into the custom text views instead.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        NavigationUI.setupActionBarWithNavController(this, navController)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        hideToolBarBack()

        progressBar = findViewById(R.id.progressBar)
        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.setTypeface(UIApplication.defaultTypeFace)
        toolbarTitleTextView = findViewById(R.id.toolbarTitleTextView)
        toolbarTitleTextView.typeface = UIApplication.defaultTypeFace
        // The greeting uses the part of the stored email before the first @. Without user info or
        // an email, name stays null, orEmpty turns it into an empty string, and the toolbar shows
        // the hello string followed by a space.
        val nameEmail: String? = GlobalVariable.getUserInfo(this)?.email
        var name: String? = null
        nameEmail?.let {
            name = it.substring(0, nameEmail.indexOf("@"))
        }
        val hello: String = name.orEmpty()
        toolbarTitleTextView.text = resources.getString(R.string.hello).plus(" $hello")

    }

    /**
     * Hides both the up arrow and the home icon that setupActionBarWithNavController may show.
     */
    private fun hideToolBarBack() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
    }

    private fun drawBottomLayout() {
        settingsButton = findViewById(R.id.settingsButton)
        settingsButton.typeface = UIApplication.defaultTypeFace
        tripButton = findViewById(R.id.tripButton)
        tripButton.typeface = UIApplication.defaultTypeFace
        settingRedBarImageView = findViewById(R.id.settingRedBarImageView)
        tripsRedBarImageView = findViewById(R.id.tripsRedBarImageView)
        logoutTextView = findViewById(R.id.logoutTextView)
        logoutTextView.typeface = UIApplication.defaultTypeFace
        logoutTextView.setOnClickListener {
            // Disabling the button stops repeated logout requests; one of the logout or error
            // observers turns it back on. If no token is stored, no request is sent.
            logoutTextView.isEnabled = false
            GlobalVariable.getToken(this)?.let { token -> homeViewModel.logout(token, this.applicationContext) }
        }
        // Calls onBackPressed once for each child fragment of the nav host that is not a
        // HomeFragment, then highlights the trip tab. The overridden onBackPressed also redraws
        // the tab state after each pop.
        tripButton.setOnClickListener {
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            if (navHostFragment.childFragmentManager.fragments[0] != null &&
                navHostFragment.childFragmentManager.fragments.size > 0
            ) {
                for (i in navHostFragment.childFragmentManager.fragments.indices) {
                    val fragment = navHostFragment.childFragmentManager.fragments[i]
                    if (fragment != null) {
                        if (fragment is HomeFragment) {

                        } else {
                            onBackPressed()
                        }
                    }
                }
            }
            drawTripClickedLayout()
        }
        // Navigates to the settings destination once for each child fragment that is not a
        // SettingsFragment, then highlights the settings tab.
        settingsButton.setOnClickListener {
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            if (navHostFragment.childFragmentManager.fragments[0] != null &&
                navHostFragment.childFragmentManager.fragments.size > 0
            ) {
                for (i in navHostFragment.childFragmentManager.fragments.indices) {
                    val fragment = navHostFragment.childFragmentManager.fragments[i]
                    if (fragment != null) {
                        if (fragment is SettingsFragment) {

                        } else {
                            navController.navigate(R.id.nav_settingsFragment)
                        }
                    }
                }
            }

            drawSettingsClickedLayout()
        }

        findViewById<ImageButton>(R.id.barcodeImageButton).setOnClickListener {
            launchQrScannerActivity()
        }
    }

    /**
     * The scanner's result comes back in onActivityResult under QR_SCANNER_REQUEST_CODE.
     */
    private fun launchQrScannerActivity() {
        val intent = Intent(this, QrScannerActivity::class.java)
        startActivityForResult(intent, QR_SCANNER_REQUEST_CODE)
    }

    /**
     * Only one red bar is visible at a time; INVISIBLE keeps the hidden bar's space, so the bottom
     * bar does not shift between tabs.
     */
    private fun drawTripClickedLayout() {
        titleTextView.text = getString(R.string.assigned_way_bill)
        tripsRedBarImageView.visibility = View.VISIBLE
        settingRedBarImageView.visibility = View.INVISIBLE
        tripButton.setTextColor(resources.getColor(R.color.colorBlue))
        settingsButton.setTextColor(resources.getColor(R.color.colorLightGrey))
        setTextViewDrawableColor(tripButton, R.color.colorBlue)
        setTextViewDrawableColor(settingsButton, R.color.colorLightGrey)

    }

    private fun drawSettingsClickedLayout() {
        titleTextView.text = getString(R.string.action_settings)
        tripsRedBarImageView.visibility = View.INVISIBLE
        settingRedBarImageView.visibility = View.VISIBLE
        setTextViewDrawableColor(settingsButton, R.color.colorBlue)
        setTextViewDrawableColor(tripButton, R.color.colorLightGrey)
        settingsButton.setTextColor(resources.getColor(R.color.colorBlue))
        tripButton.setTextColor(resources.getColor(R.color.colorLightGrey))
    }

    /**
     * color is a resource id, resolved with getColor. compoundDrawables has one slot per side and
     * empty slots are null, so they are skipped. SRC_IN keeps each icon's shape and alpha but
     * replaces its colour.
     */
    private fun setTextViewDrawableColor(textView: TextView, color: Int) {
        for (drawable in textView.compoundDrawables) {
            if (drawable != null) {
                drawable.colorFilter = PorterDuffColorFilter(
                    getColor(color),
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // If navController has nothing to pop, the default up handling runs instead.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar home item goes through onBackPressed, so the title and tab redraw below also
        // runs for it.
        return if (id == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * After the default back handling pops, it looks at the remaining child fragments. A
     * DetailWayBillDeliveryAddressesFragment sets the waybill-list title. Any other fragment
     * restores the trip tab and shows the barcode button again.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        if (navHostFragment.childFragmentManager.fragments[0] != null &&
            navHostFragment.childFragmentManager.fragments.size > 0
        ) {
            for (i in navHostFragment.childFragmentManager.fragments.indices) {
                val fragment = navHostFragment.childFragmentManager.fragments[i]
                if (fragment != null) {
                    if (fragment is DetailWayBillDeliveryAddressesFragment) {
                        titleTextView.text = getString(R.string.list_of_waybills)
                    } else {
                        drawTripClickedLayout()
                        showRedBarCodeScanner()
                    }
                }
            }
        }
    }


    // Location Services
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a fully granted result goes on, so a denial ends the asking. startTracking then
        // re-checks every required permission itself.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.checkPermissionsGranted(grantResults)) {
                startTracking()
            }
        }
    }

    /**
     * Cancelled scans are ignored. A successful result is expected to carry a serialized WayBill
     * under "WayBill_Bundle_key".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == QR_SCANNER_REQUEST_CODE && resultCode == RESULT_OK) {
            val wayBill = data?.getSerializableExtra("WayBill_Bundle_key")
            handleQrScannerDetailWayBill(wayBill as WayBill)
        }
    }

    /**
     * On Android 10 (Q) and above, tracking needs both fine and background location. Below Q, fine
     * location alone is enough. From R on, background location is asked alone, once fine location
     * is held. When a permission is missing, the request's result comes back through
     * onRequestPermissionsResult, which calls this method again. Both paths that start tracking
     * expect gpsService to be non-null.
     */
    private fun startTracking() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    gpsService!!.startTracking()
                    mTracking = true
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        LOCATION_PERMISSION_REQUEST_CODE
                    )
                }
            } else {
                gpsService!!.startTracking()
                mTracking = true
            }
        } else {
            // Only Q asks for fine and background location together. Other versions ask for fine
            // location alone here, and the granted branch above handles background location on the
            // next pass.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Resets the service's waybill id to "0" before stopping. A service that is both bound and
     * started stops only when both are released, so it is stopped from inside, unbound and stopped
     * from outside. unbindService throws IllegalArgumentException when nothing is bound, which the
     * try keeps from escaping.
     */
    override fun stopTracking() {
        BackgroundLocationService.setWayBillId("0")
        mTracking = false
        if (gpsService != null) {
            gpsService!!.stopTracking()
            gpsService!!.stopSelf()
        }
        try {
            unbindService(serviceConnection)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        stopService(Intent(this, BackgroundLocationService::class.java))
    }

    /**
     * Binders of any type other than LocationServiceBinder are ignored. Accepting one stores the
     * service and calls startTracking right away, so tracking begins as soon as the binding
     * succeeds.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(TAG, "onServiceConnected called")
            if (service is BackgroundLocationService.LocationServiceBinder) {
                gpsService = service.service
                startTracking()
            }
        }

        // Clears gpsService only when the lost component is the location service; the !! calls in
        // startTracking then fail until a reconnect.
        override fun onServiceDisconnected(name: ComponentName) {
            if (name.className == BackgroundLocationService::class.java.name) {
                gpsService = null
            }
        }
    }

    /**
     * The addresses are cast to ArrayList so bundleOf can store them as a serializable list under
     * "WAY_BILL_DELIVERY_ADDRESS". The waybill identifier becomes both the screen title and
     * "WAYBILL_NAME" for the pager destination.
     */
    private fun handleQrScannerDetailWayBill(wayBill: WayBill) {
        val waybillDeliveryAddresses = wayBill.wayBillDeliveryAddresses as ArrayList<WayBillDeliveryAddresses>
        titleTextView.text = wayBill.identifier
        val bundle = bundleOf(
            "WAY_BILL_DELIVERY_ADDRESS" to waybillDeliveryAddresses,
            "WAYBILL_NAME" to wayBill.identifier
        )

        navController.navigate(R.id.wayBillPagerFragment, bundle)

    }

    private fun showRedBarCodeScanner() {
        val barcodeImageButton = findViewById<ImageButton>(R.id.barcodeImageButton)
        // onBackPressed uses this to bring the barcode button back when it leaves a screen.
        barcodeImageButton.visibility = View.VISIBLE
    }

    private fun hideRedBarCodeScanner() {
        val barcodeImageButton = findViewById<ImageButton>(R.id.barcodeImageButton)
        barcodeImageButton.visibility = View.GONE
    }

    /**
     * The two request codes tell the permission callback and the activity-result callback apart.
     */
    companion object {
        private const val TAG = "MainActivity"
        const val LOCATION_PERMISSION_REQUEST_CODE = 122
        const val QR_SCANNER_REQUEST_CODE = 121
    }

    override fun onTitleSet(value: String) {
        titleTextView.text = value
    }

    /**
     * Pairs with the registration in onCreate, so EventBus keeps no reference to a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
