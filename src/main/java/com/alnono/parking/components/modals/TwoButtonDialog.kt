/*
 * Chainable builder for a platform AlertDialog with confirm and cancel buttons. show builds the
 * dialog from whatever texts and listeners were set before it. The positive button goes to
 * onConfirmClick, the negative to onCancelClick, and any dismissal to the DialogDismissListener.
 * Texts never set stay empty strings.
 */
package com.alnono.parking.components.modals

import android.app.AlertDialog
import android.content.Context

interface DialogClickListener {
    fun onConfirmClick()
    fun onCancelClick()
}

fun interface DialogDismissListener {
    fun onDismiss()
}

/** A dialog with a confirm and a cancel button; a click tells the listener and closes it. */
class TwoButtonDialog(private val context: Context) {

    private var title = ""
    private var content = ""
    private var confirmText = ""
    private var cancelText = ""
    private var clickListener: DialogClickListener? = null
    /**
     * Runs on every dismissal, including the one that follows either button click, since
     * AlertDialog closes itself after a button.
     */
    private var dismissListener: DialogDismissListener? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String) = apply { this.content = content }
    fun setOnConfirmText(confirmText: String) = apply { this.confirmText = confirmText }
    fun setOnCancelText(cancelText: String) = apply { this.cancelText = cancelText }
    fun setDismissListener(listener: DialogDismissListener) = apply { dismissListener = listener }
    fun setDialogClickListener(listener: DialogClickListener) = apply { clickListener = listener }

    /**
     * The built dialog is not kept, so callers cannot close it from code or ask whether it is
     * showing.
     */
    fun show() {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(confirmText) { _, _ -> clickListener?.onConfirmClick() }
            .setNegativeButton(cancelText) { _, _ -> clickListener?.onCancelClick() }
            .setOnDismissListener { dismissListener?.onDismiss() }
            .show()
    }
}
