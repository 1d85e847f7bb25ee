/*
 * Builds and shows a dialog from the dialog_privacy_info layout. It has two rows that each pass a
 * fixed page address to AdsUtils().chromeCustomTab, plus a close button, and it reports the
 * dialog's show and dismiss events through the caller's callbacks.
 */
package com.sollezo.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout

import com.sollezo.R

object PrivacyDialogHelper {
  fun showPrivacyDialog(
    activity: Activity,
    onDialogShown: () -> Unit,
    onDialogDismissed: () -> Unit
  ) {
    // A new Dialog is created on every call, so calling this twice shows two separate dialogs.
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    
    val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_info, null)
    dialog.setContentView(view)
    // The wrap-content size and transparent window background let the inflated layout's own shape
    // define what is visible.
    dialog.window?.apply {
      setLayout(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    
    val btnManageAds = view.findViewById<LinearLayout>(R.id.btnManageAds)
    val btnPrivacyPolicy = view.findViewById<LinearLayout>(R.id.btnPrivacyPolicy)
    val btnCloseDialog = view.findViewById<Button>(R.id.btnCloseDialog)
    
    // The dialog stays open while the page request is made, and the empty callbacks ignore both
    // the open and the return.
    btnManageAds.setOnClickListener {
      AdsUtils().chromeCustomTab(
        activity = activity,
        url = "https://adssettings.google.com/",
        onOpened = {},
        onWebComeBack = { }
      )
    }
    
    btnPrivacyPolicy.setOnClickListener {
      AdsUtils().chromeCustomTab(
        activity = activity,
        url = "https://publisher.example/privacy_policy.html",
        onOpened = {},
        onWebComeBack = { },
      )
    }
    
    btnCloseDialog.setOnClickListener {
      dialog.dismiss()
    }
    
    dialog.setOnShowListener {
      onDialogShown()
    }
    
    // This listener fires for the close button and for any other dismissal, so onDialogDismissed
    // runs whichever way the dialog closes.
    dialog.setOnDismissListener {
      onDialogDismissed()
    }
    
    dialog.show()
  }
}
