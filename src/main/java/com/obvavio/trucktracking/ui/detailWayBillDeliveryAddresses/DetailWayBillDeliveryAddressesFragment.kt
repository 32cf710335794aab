/*
 * Shows one waybill delivery address passed in the fragment arguments, lets the driver capture
 * invoice photos with the camera, and uploads them through HomeViewModel after a confirmation
 * dialog. onCreateView binds the views first, and onActivityCreated then fills them from the
 * serialized argument and subscribes to the view model's LiveData. Each camera result arrives in
 * onActivityResult and is appended to the ImagesAdapter. uploadFiles sends the adapter's list with
 * the token and subWaybillId. The success observer then switches the screen to its completed state
 * and updates the held address object.
 */
package com.obvavio.trucktracking.ui.detailWayBillDeliveryAddresses

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.imagepicker.ImagePicker
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.tools.RunTimePermission
import com.obvavio.trucktracking.ui.BaseFragment
import com.obvavio.trucktracking.ui.home.HomeViewModel
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.ImagesAdapter

class DetailWayBillDeliveryAddressesFragment : BaseFragment() {

    /**
     * Created with the fragment, before any view exists; its delete callback touches the lateinit
     * buttons, which is only valid once onCreateView has bound them.
     */
    private val adapter = ImagesAdapter { onDeleteFromList(it) }

    private fun onDeleteFromList(position: Int) {
        adapter.removeAt(position)
        // Removing the last image returns the screen to its initial state: the scan label comes
        // back and upload is hidden, so an empty selection cannot be offered for upload.
        if (adapter.itemCount == 0) {
            scanInvoiceButton.text = getString(R.string.scan_invoice)
            uploadButton.visibility = View.GONE
        }

    }

    companion object {
        /**
         * Passed to ImagePicker and matched in onActivityResult to recognise the camera result.
         */
        const val REQUEST_IMAGE_CAPTURE = 133

        fun newInstance() = DetailWayBillDeliveryAddressesFragment()
    }

    private lateinit var homeViewModel: HomeViewModel
    lateinit var runTimePermission: RunTimePermission

    lateinit var wayBillIdTextView: TextView
    lateinit var titleTextView: TextView
    lateinit var dateTextView: TextView
    lateinit var completedLayout: LinearLayout
    lateinit var submitDateTextView: TextView
    lateinit var deliveredTextView: TextView
    lateinit var invoiceImageList: RecyclerView
    lateinit var scanInvoiceButton: Button
    lateinit var uploadButton: Button
    lateinit var progressBar: ProgressBar
    lateinit var currentPhotoPath: String
    /**
     * Read from the arguments in onActivityCreated; showDelivered later overwrites its status and
     * invoiceMedia with the server's response.
     */
    lateinit var wayBillDeliveryAddresses: WayBillDeliveryAddresses

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.detail_way_bill_delivery_addresses_fragment, container, false)

        progressBar = view.findViewById(R.id.progressBar)

        titleTextView = view.findViewById(R.id.titleTextView)
        titleTextView.typeface = UIApplication.boldTypeFace

        wayBillIdTextView = view.findViewById(R.id.wayBillIdTextView)
        wayBillIdTextView.typeface = UIApplication.defaultTypeFace

        dateTextView = view.findViewById(R.id.dateTextView)
        dateTextView.typeface = UIApplication.defaultTypeFace

        submitDateTextView = view.findViewById(R.id.submitDateTextView)
        submitDateTextView.typeface = UIApplication.defaultTypeFace

        completedLayout = view.findViewById(R.id.completedLayout)
        // Hidden by default; loadData shows it only for addresses whose status is
        // Done_Invoice_Uploaded.
        completedLayout.visibility = View.GONE

        deliveredTextView = view.findViewById(R.id.deliveredTextView)
        deliveredTextView.typeface = UIApplication.defaultTypeFace

        invoiceImageList = view.findViewById(R.id.invoiceImageList)
        invoiceImageList.adapter = adapter

        scanInvoiceButton = view.findViewById(R.id.scanInvoiceButton)
        uploadButton = view.findViewById(R.id.uploadButton)
        scanInvoiceButton.typeface = UIApplication.defaultTypeFace
        uploadButton.typeface = UIApplication.defaultTypeFace
        scanInvoiceButton.setOnClickListener {
            launchScanInvoiceCamera()
        }

        uploadButton.setOnClickListener {
            // The negative button has no listener, so it only dismisses; upload starts only on the
            // positive answer.
            val alertDialog: AlertDialog = AlertDialog.Builder(requireActivity())
                .setMessage(R.string.are_you_sure_you_want_upload)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ ->
                    uploadFiles()
                }
                .create()
            alertDialog.show()
        }

        return view
    }


    private fun launchScanInvoiceCamera() {
        getImages()
    }

    private fun getImages() {
        // Square 1:1 crop, compressed to under 2048 KB and at most 1920x1920, camera only; the
        // picked image comes back through onActivityResult under REQUEST_IMAGE_CAPTURE.
        ImagePicker.with(this)
            .crop(1f, 1f)
            .compress(2048) //Final image size will be less than 2 MB(Optional)
            .maxResultSize(1920, 1920)  //Final image resolution will be less than 1920 x 1920(Optional)
            .cameraOnly()
            .startForResult(REQUEST_IMAGE_CAPTURE)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // The fragment requires this argument: if it is missing or of another type, the cast to a
        // non-null WayBillDeliveryAddresses throws.
        wayBillDeliveryAddresses =
            arguments?.getSerializable("WAY_BILL_DELIVERY_ADDRESS") as WayBillDeliveryAddresses
        // Runs after onCreateView, so all lateinit views used by loadData are already bound.
        loadData(wayBillDeliveryAddresses)

        activity?.let {
            // Scoped to this fragment, so these LiveData streams belong to this screen alone.
            homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
            homeViewModel.logoutAndRestartLiveData.observe(this) {
                logoutAndRestart()
            }

            // Every terminal outcome, success or error, hides the progress bar that uploadFiles
            // made visible.
            homeViewModel.toastMessage.observe(this) {
                progressBar.visibility = View.GONE
                showToast(it)
            }

            homeViewModel.uploadInvoiceWayBillDeliveryAddresses.observe(this) {
                progressBar.visibility = View.GONE
                // After a successful upload the images can no longer be deleted, matching the
                // read-only view of an already completed address.
                adapter.disableDelete()
                showDelivered(it)
            }

            homeViewModel.responseErrorLiveData.observe(this) {
                progressBar.visibility = View.GONE
                showToast(getString(R.string.serverError))
            }

            homeViewModel.networkErrorLiveData.observe(this) {
                progressBar.visibility = View.GONE
                showToast(getString(R.string.check_ur_internet_connection))
            }
        }
    }

    private fun loadData(wayBillDeliveryAddresses: WayBillDeliveryAddresses) {
        val date =
            GlobalVariable.dateFormat(wayBillDeliveryAddresses.deliveryDate) + " " + wayBillDeliveryAddresses.deliveryTime

        dateTextView.text = date

        // An already uploaded address is shown read-only: both buttons hidden, and the server's
        // media URLs loaded as Uris after clearing the list and disabling delete. Otherwise only
        // the scan button is shown, and upload appears once the first photo is captured.
        if (wayBillDeliveryAddresses.status == Constants.DeliveryAddressWaybillStatus.Done_Invoice_Uploaded.value) {
            scanInvoiceButton.visibility = View.GONE
            uploadButton.visibility = View.GONE
            completedLayout.visibility = View.VISIBLE

            invoiceImageList.visibility = View.VISIBLE

            val list = wayBillDeliveryAddresses.invoiceMedia.map { Uri.parse(it.url) }
            adapter.clear()
            adapter.disableDelete()
            adapter.addAll(list)

            submitDateTextView.text = GlobalVariable.dateAndTimeFormat(wayBillDeliveryAddresses.created)
        } else {
            scanInvoiceButton.visibility = View.VISIBLE
            completedLayout.visibility = View.GONE
        }


        titleTextView.text = wayBillDeliveryAddresses.name

        // Resource label, a space, then the address id.
        wayBillIdTextView.text =
            "${resources.getText(R.string.waybill_id)} ${wayBillDeliveryAddresses.id}"

    }

    private fun showDelivered(uploadedAddress: WayBillDeliveryAddresses) {

        scanInvoiceButton.visibility = View.GONE
        uploadButton.visibility = View.GONE
        completedLayout.visibility = View.VISIBLE
        submitDateTextView.text = GlobalVariable.dateAndTimeFormat(uploadedAddress.created)

        // The status and media are copied into the held object so it reflects the upload just
        // made.
        wayBillDeliveryAddresses.status = uploadedAddress.status
        wayBillDeliveryAddresses.invoiceMedia = uploadedAddress.invoiceMedia

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each successful capture appends exactly one Uri; a result with no data or no Uri is
        // ignored. The first capture relabels the scan button to add more pictures and reveals
        // upload.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    data.data?.also { uri ->
                        adapter.add(uri)
                        scanInvoiceButton.text = getString(R.string.add_pictures)
                        uploadButton.visibility = View.VISIBLE

                    }
                }
            } else if (resultCode == ImagePicker.RESULT_ERROR) {
                showToast(ImagePicker.getError(data))
            } else if (resultCode == ImagePicker.RESULT_PERMISSION_DENIED) {
                // Throws if the fragment is no longer attached to an activity when the denial
                // arrives.
                runTimePermission = activity?.let { RunTimePermission(it) }!!
                runTimePermission.setAlertMessage(false)
            }
        }

    }

    /**
     * Upload image files to the server with progress bar
     */
    internal fun uploadFiles() {

        // These are the Uris currently in the list, i.e. captured photos not removed by the user;
        // with none, nothing is shown or sent.
        val files = adapter.list
        //if files is empty return
        if (files.isEmpty()) {
            return
        }

        progressBar.visibility = View.VISIBLE

        // The request is made only while a context is attached and a token is stored; its outcome
        // is delivered to the observers registered in onActivityCreated.
        context?.let {
            val token = GlobalVariable.getToken(it)
            if (token != null) {
                homeViewModel.loadUploadImageRequest(
                    token,
                    wayBillDeliveryAddresses.subWaybillId,
                    files
                )
            }
        }

    }

}
