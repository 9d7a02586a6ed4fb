package me.sysavan.widgetx.ui.resource.wpg

import android.content.Context
import app.export.ResourceImportTask

/**
 * "Unpack" on the package screen: unpacks a widget package into the app, as ResourceImportTask does
 * for a downloaded one. Every widget of the package becomes a new element widget template, and the
 * pictures and fonts its elements use are restored. onDone runs on the main thread afterwards.
 */
class UnzipWpgTask(
    context: Context,
    onDone: () -> Unit
) : ResourceImportTask(context, { onDone() })
