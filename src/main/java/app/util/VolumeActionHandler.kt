/*
 * Runs widget actions chosen by type code. Three codes raise, lower or just show the volume, using
 * the stream number in the action's data when there is one. One code launches the voice command
 * activity. It returns true when it handled the type and false for any other type.
 */
package app.util

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import app.entity.WidgetAction

object VolumeActionHandler {

    fun handleAction(activity: Activity, action: WidgetAction): Boolean = when (action.type) {
        103 -> {
            adjustVolume(activity, action, AudioManager.ADJUST_RAISE)
            true
        }

        104 -> {
            adjustVolume(activity, action, AudioManager.ADJUST_LOWER)
            true
        }

        101 -> {
            // ADJUST_SAME leaves the level as it is, and FLAG_SHOW_UI still shows the volume
            // panel.
            adjustVolume(activity, action, AudioManager.ADJUST_SAME)
            true
        }

        102 -> {
            startVoiceCommand(activity)
            true
        }

        else -> false
    }

    fun adjustVolume(activity: Activity, action: WidgetAction, direction: Int) {
        val audioManager = activity.getSystemService(Activity.AUDIO_SERVICE) as AudioManager
        // If data is null or not an integer, the system picks the stream; otherwise that stream
        // number is adjusted directly.
        val stream = action.data?.toIntOrNull()
        if (stream == null) {
            audioManager.adjustVolume(direction, AudioManager.FLAG_SHOW_UI)
        } else {
            audioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI)
        }
    }

    fun startVoiceCommand(activity: Activity) {
        val voice = Intent(Intent.ACTION_VOICE_COMMAND)
        // Adds the new-task flag before starting the voice command.
        voice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(voice)
    }
}
