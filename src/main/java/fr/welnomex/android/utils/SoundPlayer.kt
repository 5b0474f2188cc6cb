package fr.welnomex.android.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

/**
 * Plays alert sounds.
 */
object SoundPlayer {
    val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }



    /**
     * Set this to false to mute all sounds. Playing sounds will be stopped.
     * New sounds won't be played. To unmute, set this to true again.
     */
    var active = true
        set(value) {
            if (!value) {
                stopSound()
            }
            field = value
        }



    /**
     * Plays the sound of the provided URI.
     */
    fun playSound(context: Context, uri: Uri) {
        if (!active) {
            return
        }

        stopSound()
        mediaPlayer.reset()
        mediaPlayer.setOnPreparedListener { it.start() }
        try {
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Log.e(this.javaClass.name, "Cannot play sound", e)
        }
    }



    /**
     * Stops playing any current sound.
     */
    fun stopSound() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
    }
}
