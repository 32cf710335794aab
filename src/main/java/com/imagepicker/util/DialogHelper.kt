/*
 * Builds a full-width picker dialog anchored to the bottom of the screen, offering gallery, camera
 * or cancel, and reports the choice through a ResultListener. Each button sends its ImageProvider,
 * or null for cancel, to the listener before dismissing, so the listener runs while the dialog is
 * still showing. A new dialog is created on every call.
 */
package com.imagepicker.util

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.github.dhaval2404.imagepicker.R
import com.imagepicker.constant.ImageProvider
import com.imagepicker.listener.ResultListener

/**
 * Helper class for creating dialogs
 */
internal object DialogHelper {

    @SuppressLint("NewApi")
    private lateinit var outValue: TypedValue
    /**
     * Tapping outside dismisses the dialog without calling the listener, so a caller gets a result
     * only when one of the three buttons is pressed.
     */
    fun showChooseAppDialog(context: Context, listener: ResultListener<ImageProvider?>) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(R.layout.dialog_choose_app_bosta)
        // Width matches the window and height follows the content, which together with bottom
        // gravity gives a sheet pinned to the lower edge.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.border_image_capture_dialog_round_corner)
        // The theme's selectableItemBackground is resolved into the shared outValue field, which
        // is replaced on every call from API 11 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        }
        val title = dialog.findViewById<TextView>(R.id.titleTextView)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)


        val galleryButton = dialog.findViewById<Button>(R.id.galleryButton)
        galleryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        galleryButton.setOnClickListener {
            listener.onResult(ImageProvider.GALLERY)
            dialog.dismiss()
        }

        val cameraButton = dialog.findViewById<Button>(R.id.cameraButton)
        cameraButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        cameraButton.setOnClickListener {
            listener.onResult(ImageProvider.CAMERA)
            dialog.dismiss()
        }
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        cancelButton.setOnClickListener {
            // Cancel reports null instead of skipping the callback, so the listener can tell an
            // explicit cancel apart from a provider choice.
            listener.onResult(null)
            dialog.dismiss()
        }


        dialog.show()
    }
}
