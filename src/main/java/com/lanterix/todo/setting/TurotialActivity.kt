/*
 * Plays a series of tutorial video clips on a SurfaceView, with previous and next buttons and a
 * description line. videoArr and desArr are read at the same index. setIndex updates that index,
 * the button visibility and the text, and then playNext reloads the one shared MediaPlayer with
 * the chosen clip. The player is created in onCreate with the first clip, which also sizes the
 * surface. It starts only once the surface exists and is released in onDestroy.
 */
package com.lanterix.todo.setting

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.lanterix.todo.R
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale

class TurotialActivity : HAppCompatActivity() {

    /**
     * Matches desArr position by position, except position 1, whose text setIndex builds from
     * three strings.
     */
    private val videoArr = arrayOf(R.raw.new_reminder, R.raw.gensture, R.raw.focus_timer, R.raw.location_reminder, R.raw.longpress, R.raw.mutlist, R.raw.switch_list)
    private var desArr = arrayOf(R.string.PullDown, R.string.t_swipe_r, R.string.t_tap, R.string.t_location, R.string.t_drap, R.string.t_pinch, R.string.t_edge_swipe)
    /**
     * Both button guards keep this within 0 to videoArr.size - 1.
     */
    private var index = 0
    private lateinit var player: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.tutorial)
        val root: RelativeLayout = findViewById(R.id.root)
        root.setBackgroundColor(MTheme.bgColor)
        val barView: BarView = findViewById(R.id.barView)
        barView.listener = object : BarView.BarViewListener {
            override fun exit() {
                finish()
            }

            override fun setting() {

                val uri = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                val intent = Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent)
            }
        }
        val surfaceView: SurfaceView = findViewById(R.id.surfaceView)
        // Created with the first clip so its video dimensions are known before the surface is
        // sized.
        player = MediaPlayer.create(this, R.raw.new_reminder)
        val size = Util.size(this)
        val layoutParams = surfaceView.layoutParams
        // Height is the screen height minus 160dp, and the width keeps the clip's aspect ratio.
        // For example, a height of 1000px with a 720x1280 clip gives a width of 562.
        layoutParams.height = size.height - Util.dpTopx(160f, this).toInt()
        layoutParams.width = (layoutParams.height * (player.videoWidth.toFloat() / player.videoHeight)).toInt()
        surfaceView.layoutParams = layoutParams

        // The first clip waits for this callback because setDisplay needs the surface holder.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                player.setDisplay(holder)
                player.setLooping(true)
                player.start()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }
        })

        // reset returns the player to idle so a new data source can be set. The clip is addressed
        // by a resource URI built from the package name and resource id, and prepare runs
        // synchronously before start.
        val playNext : (Int) -> Unit = { i: Int ->
            player.reset()
            player.setDataSource(this, Uri.parse("android.resource://$packageName/$i"))
            player.prepare()
            player.start()
        }
        // Only logs.
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                System.out.println("on completion listener")
            }
        })
        val preBtn : Button = findViewById(R.id.previous)
        // The first clip is shown at start, so there is no previous one yet.
        preBtn.setVisibility(View.INVISIBLE)
        val nextBtn: Button = findViewById(R.id.next)
        preBtn.setTextColor(MTheme.textColor)
        nextBtn.setTextColor(MTheme.textColor)
        val desTxt :TextView = findViewById(R.id.describeText)
        desTxt.setTextColor(MTheme.textColor)

        preBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // setIndex runs first, so videoArr[index] already refers to the new clip.
                if(index != 0) {
                    setIndex(index - 1)
                    playNext(videoArr[index])
                }
            }
        })
        nextBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // At the last clip this does nothing.
                if(index != videoArr.size - 1) {
                    setIndex(index + 1)
                    playNext(videoArr[index])
                }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the one player shared by every clip.
        player.release()
    }

    /**
     * Keeps both buttons and the description in step with index, hiding previous at 0 and next at
     * the last position.
     */
    private fun setIndex(i : Int) {
        index = i
        var preBtn: Button = findViewById(R.id.previous)
        preBtn.setVisibility(if (i == 0) View.INVISIBLE else View.VISIBLE)
        val nextBtn: Button = findViewById(R.id.next)
        nextBtn.setVisibility(if (i == (videoArr.size - 1)) View.INVISIBLE else View.VISIBLE)
        // Position 1 joins three strings with dashes instead of using desArr.
        if (i == 1) {
            val desTxt: TextView = findViewById(R.id.describeText)
            desTxt.setText(locale(R.string.t_swipe_r) + "-" + locale(R.string.t_swipe_l) + "-" + locale(R.string.t_swipe_d))
        } else {
            val desTxt: TextView = findViewById(R.id.describeText)
            desTxt.setText(locale(desArr[i]))

        }

    }
}
