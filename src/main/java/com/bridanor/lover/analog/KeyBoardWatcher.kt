package com.bridanor.lover.analog

import android.graphics.Rect
import android.view.View

// Watches the layouts of a view's window and tells each listener when the soft keyboard opens or closes.
class KeyBoardWatcher(view: View) {
    interface SoftKeyboardStateListener {
        fun onSoftKeyboardOpened(keyboardHeightInPx: Int)
        fun onSoftKeyboardClosed()
    }

    private val listeners = mutableListOf<SoftKeyboardStateListener>()
    private var opened = false

    init {
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val frame = Rect()
            view.getWindowVisibleDisplayFrame(frame)
            val height = view.rootView.height - frame.height()
            // Less than a keyboard's least height is a status or navigation bar.
            val open = height > 150 * view.resources.displayMetrics.density
            if (open != opened) {
                opened = open
                listeners.forEach { if (open) it.onSoftKeyboardOpened(height) else it.onSoftKeyboardClosed() }
            }
        }
    }

    fun addSoftKeyboardStateListener(listener: SoftKeyboardStateListener) {
        listeners.add(listener)
    }
}
