// Stand-in for AndroidX appcompat's AlertDialog: its Builder hands on to the framework's
// AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

/**
 * Unlike the AndroidX class, which is itself a Dialog, this stub only wraps a framework
 * AlertDialog and is not a Dialog.
 */
class AlertDialog private constructor(private val dialog: android.app.AlertDialog) {
    fun show() {
        dialog.show()
    }

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?): Builder = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?): Builder = apply { builder.setMessage(message) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setPositiveButton(text, listener) }

        fun setCancelable(cancelable: Boolean): Builder = apply { builder.setCancelable(cancelable) }

        fun create() = AlertDialog(builder.create())
    }
}
