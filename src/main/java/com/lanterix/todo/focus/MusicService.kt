package com.lanterix.todo.focus

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.IBinder

class MusicService : Service() {
    var aid: Int? = null
    var uri: Uri? = null
    var player: MediaPlayer? = null

    override fun onBind(intent: Intent): IBinder? {
        println("on bind")
        return MyBinder()
    }

    override fun onCreate() {
        super.onCreate()
        println("on create")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("on start command")
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The binder is how a bound client controls playback. Choosing a sound by raw resource id or
     * by Uri releases the player held before and builds a new looping one in its place.
     */
    inner class MyBinder : Binder() {

        fun setAid(id: Int) {
            aid = id
            player?.release()
            player = MediaPlayer.create(this@MusicService, aid!!)
            player?.isLooping = true
        }

        fun setUri(uri: Uri) {
            this@MusicService.uri = uri
            player?.release()
            player = MediaPlayer.create(this@MusicService, uri)
            player?.isLooping = true
        }

        fun start() {
            player?.start()
        }

        fun pause() {
            player?.pause()
        }

        /**
         * Calling start on a paused player continues from the paused position.
         */
        fun resume() {
            player?.start()
        }

        fun stop() {
            player?.stop()
        }

        /**
         * Reports false while no player has been created.
         */
        fun isPalying() = player?.isPlaying ?: false
    }
}
