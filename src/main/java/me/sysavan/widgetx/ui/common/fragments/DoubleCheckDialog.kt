/*
 * Confirms an action only after the user holds b for three seconds while a ValueAnimator fills a's
 * progress; letting go early cancels the fill and resets it. newInstance supplies the message, and
 * the caller sets onConfirm and onCancel. Every dismissal calls onCancel, except after a
 * confirmation, which swaps it for a no-op first.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.DialogDoubleCheckBinding

class DoubleCheckDialog : DialogFragment(), View.OnTouchListener {

    /**
     * Set only by newInstance and never saved to arguments, so it is uninitialized when the
     * framework recreates the dialog.
     */
    private lateinit var message: String
    private lateinit var binding: DialogDoubleCheckBinding
    /**
     * Both callbacks start as no-ops and are not kept across recreation.
     */
    var onConfirm: () -> Unit = {}
    var onCancel: () -> Unit = {}
    var animator: ValueAnimator? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (!::message.isInitialized) {
            // Recreated by the framework without its message and actions, so it closes.
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }
        binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.dialog_double_check, null, false)
        TextViewCompat.setCompoundDrawableTintList(
            binding.b,
            ColorStateList.valueOf(resources.getColor(R.color.colorAccent)))
        binding.b.setOnTouchListener(this)

        return AlertDialog.Builder(context!!)
            .setMessage(message)
            .setView(binding.root)
            .create()
    }

    /**
     * Back press, an outside tap and the close after recreation all end up here and call onCancel.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onCancel()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Each press starts a new animator. For example, holding for 1.5 s gives
            // animatedFraction 0.5, so a's progress is 50.
            animator = ValueAnimator.ofInt(0, 100).apply {
                duration = 3000L
                addUpdateListener {
                    binding.a.progress = (animatedFraction * 100).toInt()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // onAnimationEnd also runs after cancel(), so the progress check separates
                        // a full hold from an early release.
                        if (binding.a.progress == 100) {
                            onConfirm()
                            // A confirmed dialog closes without cancelling.
                            onCancel = {}
                            dismiss()
                        }
                        animator = null
                    }
                })
                start()
            }
        } else if (event.action == MotionEvent.ACTION_UP) {
            // A release after the fill has completed leaves progress at 100 and does nothing.
            if (binding.a.progress < 100) {
                animator?.cancel()
                animator = null
                binding.a.progress = 0
            }
        }
        // Every touch on b is consumed, so b's own click handling never runs.
        return true
    }


    companion object {
        fun newInstance(message: String): DoubleCheckDialog {
            val fragment = DoubleCheckDialog().apply {
                this.message = message
            }
            return fragment
        }
    }
}
