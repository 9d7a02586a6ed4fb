package me.sysavan.widgetx.ui.resource.wpg

import android.content.Context
import app.export.ResourceImportTask

/**
 * "Unpack" on the package screen: unpacks a widget package into the app, as ResourceImportTask does
 * for a downloaded one. Every widget of the package becomes a new element widget template, and the
 * pictures and fonts its elements use are restored. onDone gets the new widget ids on the main
 * thread afterwards; none when the package could not be read.
 */
class UnzipWpgTask(
    context: Context,
    onDone: (List<Long>) -> Unit
) : ResourceImportTask(context, onDone)
