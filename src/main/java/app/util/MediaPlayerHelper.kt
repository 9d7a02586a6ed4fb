/*
 * Creates players for local audio files, then stops and releases them, logging any release failure
 * instead of throwing it.
 */
package app.util

import android.media.MediaPlayer
import java.io.File
import java.io.IOException

object MediaPlayerHelper {

    @Throws(IOException::class)
    fun createPlayer(file: File): MediaPlayer {
        return MediaPlayer().apply {
            setDataSource(file.path)
            // Начать воспроизведение после подготовки аудиофайла
            setOnPreparedListener { start() }
            // prepare blocks until the file is ready and throws IOException on failure, so the
            // caller gets no player.
            prepare()
        }
    }

    fun release(player: MediaPlayer?) {
        try {
            if (player != null) {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            }
        } catch (e: Exception) {
            Logger.error(MediaPlayerHelper::class.java, e.message, e)
        }
    }
}
