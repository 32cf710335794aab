/*
 * Drives the app through Robolectric from the trip list into one waybill: the address list and its
 * map, an address's detail, and taking, checking, previewing and uploading invoice photos. setUp
 * resets the server, logs in, launches MainActivity and opens the first trip, so every test begins
 * on the WayBillPagerFragment. takePhoto plays the camera step by hand: it builds the image picker
 * from the intent the app started, writes a picture where the picker's capture intent asks, and
 * hands each result back to the activity that asked for it. Each wait goes through idleUntil with
 * the condition the next step needs, because lists, the map and pictures are filled only after the
 * looper runs.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.imagepicker.ImagePickerActivity
import com.obvavio.trucktracking.ui.detailWayBillDeliveryAddresses.DetailWayBillDeliveryAddressesFragment
import com.obvavio.trucktracking.ui.imagepreview.CustomPagerAdapter
import com.obvavio.trucktracking.ui.imagepreview.ImagePreview
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.WayBillPagerFragment
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillMapModule.WayBillMapFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import trackingserver.texts
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A waybill's addresses as a list and a map, an address's detail, invoice pictures and their upload. */
@RunWith(RobolectricTestRunner::class)
class WaybillTest {
    /**
     * A getter, so each access reads StandIn.server again rather than keeping the value it had
     * when the test was built.
     */
    private val server get() = StandIn.server
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // FileProvider keeps each authority's folders for the process; each test has new ones.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The order matters: the reset comes before logIn and launchMain, so the login and the
        // trip list both see the server as it is after the reset.
        server.reset()
        logIn()
        main = launchMain()
        // This opens the first trip. The next line then waits, because the pager fragment is
        // hosted only after the click has been handled.
        main.trips().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { main.hostedFragment() is WayBillPagerFragment }
    }

    /**
     * Looked up on every access. It throws ClassCastException once another fragment is hosted, as
     * happens after openAddress.
     */
    private val pager get() = main.hostedFragment() as WayBillPagerFragment

    /**
     * The list waits until row 1 has a view holder, so both rows that the tests read are bound
     * before anyone uses them.
     */
    private fun addressRows(): RecyclerView = pager.requireView().findViewById<RecyclerView>(R.id.recyclerView).also { list ->
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
    }

    /**
     * Clicks the row at position and waits until the detail fragment is hosted, then returns it.
     * Position 0 is the open address and position 1 is the delivered one.
     */
    private fun openAddress(position: Int): DetailWayBillDeliveryAddressesFragment {
        addressRows().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idleUntil { main.hostedFragment() is DetailWayBillDeliveryAddressesFragment }
        return main.hostedFragment() as DetailWayBillDeliveryAddressesFragment
    }

    @Test
    fun listsTheAddressesWithTheirStateAndOpensTheDetail() {
        val rows = addressRows()
        val open = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Harbour Warehouse", "Pallets", "18-Dec-2026 09:30"), open.texts())
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.nextArrowImageView).visibility)
        val delivered = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("City Market", "Boxes", "18-Dec-2026 13:00", "completed"), delivered.texts())
        // The delivered row shows "completed" and hides its arrow, while the open row above keeps
        // its arrow.
        assertEquals(View.GONE, delivered.findViewById<View>(R.id.nextArrowImageView).visibility)

        val detail = openAddress(0)
        assertEquals("Waybill detail", main.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals(listOf("Harbour Warehouse", "Waybill ID: 1001", "18-Dec-2026 09:30", "Scan invoice"), detail.requireView().texts())
    }

    @Test
    fun theMapShowsAMarkerPerAddressAndAnInfoWindowOpensItsDetail() {
        // This switches the pager's child to the map. The map fragment exists only after the
        // looper runs, hence the wait.
        pager.mapTextView.performClick()
        idleUntil { pager.childFragmentManager.fragments.firstOrNull() is WayBillMapFragment }
        val mapFragment = pager.childFragmentManager.fragments.first() as WayBillMapFragment
        var map: GoogleMap? = null
        (mapFragment.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        idleUntil { map?.markers?.size == 2 }

        // The markers come in the order they were added, which the asserts expect to follow the
        // list: Harbour Warehouse, then City Market.
        val (harbour, market) = map!!.markers
        assertEquals("Harbour Warehouse", harbour.title)
        assertEquals(LatLng(25.2854, 51.5310), harbour.position)
        assertEquals(R.drawable.map_marker_red, harbour.icon!!.resourceId)
        // The open address gets the red marker and the delivered one gets the green marker.
        assertEquals(R.drawable.map_marker_green, market.icon!!.resourceId)

        // This stands for a tap on City Market's info window. The listener that the map fragment
        // set then opens that address's detail.
        map!!.infoWindowClick(market)
        idleUntil { main.hostedFragment() is DetailWayBillDeliveryAddressesFragment }
        assertEquals("City Market", main.hostedFragment().requireView().findViewById<TextView>(R.id.titleTextView).text.toString())
    }

    @Test
    fun anUploadedAddressShowsItsInvoiceReadOnly() {
        // Row 1 is the address that is already delivered, so its detail shows the invoice without
        // any scan or delete controls.
        val view = openAddress(1).requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.completedLayout).visibility)
        assertEquals("16-Dec-2026 10:40", view.findViewById<TextView>(R.id.submitDateTextView).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.scanInvoiceButton).visibility)
        val images = view.findViewById<RecyclerView>(R.id.invoiceImageList)
        assertEquals(1, images.adapter!!.itemCount)
        // The adapter already counts the image, but the row is laid out later, so the test waits
        // for its view holder.
        idleUntil { images.findViewHolderForAdapterPosition(0) != null }
        val row = images.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.delete).visibility)
        // The picture is set some time after the row is bound, so the test waits for it rather
        // than checking once.
        idleUntil { row.findViewById<ImageView>(R.id.invoiceImageView).drawable != null }
    }

    /** The phone's camera app: it writes a landscape photo where the picker asked and returns. */
    private fun takePhoto(detail: DetailWayBillDeliveryAddressesFragment): Uri {
        // Granted before the click, because the test expects the click to start the picker at
        // once, as nextStartedActivityForResult shows.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        detail.requireView().findViewById<View>(R.id.scanInvoiceButton).performClick()
        val pickerRequest = shadowOf(main).nextStartedActivityForResult.intent
        // Robolectric only records the started intent, so the test builds the picker itself with
        // that intent, as the system would.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pickerRequest).setup().get()
        val capture = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // A 3000 by 2000 landscape picture in one colour. Cropping it square gives 2000 by 2000,
        // more than the 1920 limit that is checked later.
        val photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        picker.contentResolver.openOutputStream(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This is the camera's answer to the picker. The picker then works on the file and
        // finishes, as the next assert checks.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null)
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        // The result is passed back by hand together with the original request intent, so main can
        // match it to the request it made.
        shadowOf(main).receiveResult(pickerRequest, shadowOf(picker).resultCode, result)
        // Idling the looper lets the fragment handle the result before the caller looks at its
        // view.
        shadowOf(main.mainLooper).idle()
        return result.data!!
    }

    @Test
    fun aPhotoIsCroppedSquareScaledAndListedAndDeletingItUndoesThat() {
        val detail = openAddress(0)
        val uri = takePhoto(detail)
        // A file scheme lets the test open the result directly as a File.
        assertEquals("file", uri.scheme)
        val file = File(uri.path!!)
        val bitmap = BitmapFactory.decodeFile(file.path)
        assertEquals(bitmap.width, bitmap.height)
        // Traced: 3000 by 2000 is cropped to 2000 by 2000 and then scaled to at most 1920 pixels a
        // side, in a file no larger than 2 MiB.
        assertTrue(bitmap.width <= 1920 && file.length() <= 2048 * 1024)

        val view = detail.requireView()
        val scan = view.findViewById<TextView>(R.id.scanInvoiceButton)
        assertEquals("Add pictures", scan.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.uploadButton).visibility)
        val images = view.findViewById<RecyclerView>(R.id.invoiceImageList)
        idleUntil { images.findViewHolderForAdapterPosition(0) != null }
        // Deleting the only picture undoes the earlier change: the list is empty, the button reads
        // "Scan invoice" again and the upload button is hidden.
        images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete).performClick()
        assertEquals(0, images.adapter!!.itemCount)
        assertEquals("Scan invoice", scan.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.uploadButton).visibility)

        takePhoto(detail)
        idleUntil { images.findViewHolderForAdapterPosition(0) != null }
        images.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { main.hostedFragment() is ImagePreview }
        val preview = main.hostedFragment().requireView()
        val pages = preview.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, pages.adapter!!.count)
        (pages.adapter as CustomPagerAdapter).addAll(listOf(uri))
        idleUntil { pages.childCount == 2 }
        (pages.adapter as CustomPagerAdapter).removeAt(0)
        idleUntil { pages.childCount == 1 }
        preview.findViewById<View>(R.id.delete).performClick()
        // The identity check shows that deleting from the preview returns to the same detail
        // instance and does not create a new one.
        idleUntil { main.hostedFragment() === detail }
    }

    @Test
    fun aConfirmedUploadSendsThePicturesAndShowsTheAddressDelivered() {
        val detail = openAddress(0)
        takePhoto(detail)
        val view = detail.requireView()
        view.findViewById<View>(R.id.uploadButton).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { view.findViewById<View>(R.id.completedLayout).visibility == View.VISIBLE }

        assertEquals(View.GONE, view.findViewById<View>(R.id.scanInvoiceButton).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.uploadButton).visibility)
        // The date matches the form shown in the read-only test, for example "16-Dec-2026 10:40".
        assertTrue(view.findViewById<TextView>(R.id.submitDateTextView).text.matches(Regex("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d")))
        // This reads the server's stored data for the first address of the first waybill, to check
        // that the upload really reached it.
        val address = server.driver(StandIn.EMAIL)!!.getAsJsonArray("waybills")[0].asJsonObject
            .getAsJsonArray("deliveryAddresses")[0].asJsonObject
        assertEquals(2, address["status"].asInt)
        assertEquals(1, address.getAsJsonArray("invoiceMedias").size())
        val images = view.findViewById<RecyclerView>(R.id.invoiceImageList)
        idleUntil { images.findViewHolderForAdapterPosition(0) != null }
        assertEquals(View.GONE, images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.delete).visibility)
    }

    @Test
    fun anUploadTheServerRefusesShowsItsMessage() {
        val detail = openAddress(0)
        takePhoto(detail)
        // Changed only after the photo was taken, so the app still holds its earlier id. The
        // refusal therefore names 5001, which the server no longer knows.
        server.driver(StandIn.EMAIL)!!.getAsJsonArray("waybills")[0].asJsonObject
            .getAsJsonArray("deliveryAddresses")[0].asJsonObject.addProperty("subWaybillId", 9999)
        // Called directly, which skips the upload button and its dialog.
        detail.uploadFiles()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Unknown sub-waybill 5001" }
        // After the refusal the address is not shown as delivered.
        assertEquals(View.GONE, detail.requireView().findViewById<View>(R.id.completedLayout).visibility)
    }
}
