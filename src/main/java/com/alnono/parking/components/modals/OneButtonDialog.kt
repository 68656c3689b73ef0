/*
 * Chainable wrapper around a platform AlertDialog with one positive button. Each setter stores a
 * value and returns the same object. show builds and displays a new dialog from the stored texts,
 * and the kept reference lets isShowing and dismiss act on the last dialog shown.
 */
package com.alnono.parking.components.modals

import android.app.AlertDialog
import android.content.Context

fun interface OneButtonDialogClickListener {
    fun onConfirmClick()
}

/** A dialog with a title, a content text and one button; a click tells the listener and closes it. */
class OneButtonDialog(private val context: Context) {

    private var title = ""
    private var content = ""
    private var confirmText = ""
    private var clickListener: OneButtonDialogClickListener? = null
    /**
     * Null until show runs; each show replaces it, so dismiss and isShowing concern only the
     * latest dialog.
     */
    private var dialog: AlertDialog? = null

    fun setTitle(title: String) = apply { this.title = title }
    fun setContent(content: String) = apply { this.content = content }
    fun setConfirmText(confirmText: String) = apply { this.confirmText = confirmText }
    fun setDialogClickListener(listener: OneButtonDialogClickListener) = apply { clickListener = listener }

    /**
     * False both before any show and after the dialog closes.
     */
    val isShowing: Boolean
        get() = dialog?.isShowing == true

    fun show() {
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(confirmText) { _, _ -> clickListener?.onConfirmClick() }
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
