/*
 * Shows a three-column grid of nine sounds and reports the chosen one through click, then removes
 * itself from its parent. Positions 0 to 4 are bundled raw resources and are reported as
 * Either.Left with their raw id. Positions 5 to 8 are files in Util.soundDir, reported as
 * Either.Right with their path once present. Tapping a sound that is not there yet starts a
 * background download, which posts progress to that cell and then rebinds it. The shared loading
 * set keeps one download per file across all pickers.
 */
package com.lanterix.todo.focus

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanterix.todo.R
import com.lanterix.todo.history.Either
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.Util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class MusicView : RelativeLayout  {
    private var recyclerView : RecyclerView? = null

    val names = arrayOf(
        "music_blank",
        "music_ticking",
        "music_forest",
        "music_water",
        "music_fire",
        "music_ocean",
        "music_faraway",
        "music_cafe",
        "music_storm"
    )

    /**
     * Chosen once per view from Prefs canUnicomGoogle on first use. Index i matches dname[i] and
     * names[i + 5], so position 7 maps to index 2, cafe.
     */
    val downloadPath by lazy {
        if(!Prefs.getInstance().canUnicomGoogle)
            arrayOf(
                "https://sounds.example/ocean.m4a",
                "https://sounds.example/faraway.m4a",
                "https://sounds.example/cafe.mp3",
                "https://sounds.example/storm.m4a"
            )
        else
            arrayOf(
                "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/ocean.m4a?alt=media",
                "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/faraway.m4a?alt=media",
                "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/cafe.mp3?alt=media",
                "https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/storm.m4a?alt=media"
            )
    }

    val dname by lazy {
        arrayOf(
            "ocean.m4a",
            "faraway.m4a",
            "cafe.mp3",
            "storm.m4a"
        )
    }

    val dm by lazy { context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }

    companion object {
        // Names of the sounds whose download is still running, in any picker; main thread only.
        private val loading = mutableSetOf<String>()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    /**
     * Only this constructor inflates music_view and sets up the grid, and the click constructor
     * goes through it. The defStyle constructor alone leaves recyclerView null. Three columns over
     * names.size (9) items gives three rows.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        LayoutInflater.from(context).inflate(R.layout.music_view, this)

        setBackgroundColor(Color.parseColor("#11000000"))

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView?.run {
            val layoutManager = GridLayoutManager(context, 3).also {
                it.orientation = GridLayoutManager.VERTICAL
            }
            this.layoutManager = layoutManager
            this.adapter = MusicAdapter()
            setHasFixedSize(true)
            setBackgroundColor(MTheme.bgColor)
        }
    }

    /**
     * Receives Left(raw id) or Right(file path). It must be set before any cell is tapped, because
     * onClick calls it with !!.
     */
    var click : ((Either<Int, String>) -> Unit)? = null
    constructor(context: Context, click: (Either<Int, String>) -> Unit) : this(context, null as AttributeSet?) {
        this.click = click
    }

    /**
     * Any touch down that no cell consumes dismisses the picker. The parent must be a
     * RelativeLayout or the cast throws. Returning true consumes every event reaching this view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if(event?.action == MotionEvent.ACTION_DOWN)
            (parent as RelativeLayout).removeView(this)
        return true

    }

    /**
     * Creates and starts a new player for the raw resource each call, and keeps no reference to it
     * here.
     */
    fun play(aid: Int) {
        MediaPlayer.create(context, aid).start()
    }
    
    /**
     * Runs on the worker thread started in onClick. It writes the body to Util.soundDir/name in
     * 1024-byte chunks and posts progress for the cell at position after each chunk. The finally
     * block always clears the name from loading and rebinds the cell, whether the download
     * succeeded or failed.
     */
    fun download(url: String, name: String, position: Int) {
        try {
            val url = URL(url)
            val connection = url.openConnection()
            connection.connect()

            // The header length comes from this first connection. The body is read through a
            // second request opened by openStream below.
            val lengthOfFile = connection.contentLength
            
            val input = BufferedInputStream(url.openStream())
            val fileName = Util.soundDir+"/"+name
            val f = File(fileName)
            if(!f.exists())
                f.delete()
            val output = FileOutputStream(f)
            val data = ByteArray(1024)
            var total: Int = 0
            var count = input.read(data)
            
            while(count != -1) {
                total += count

                
                // The posted Runnable reads total when it runs, not when it was posted, so several
                // posts may show the same later value.
                // Progress bar updates must run on the main thread
                Handler(Looper.getMainLooper()).post(
                    object: Runnable {
                        override fun run() {
                            val vh = recyclerView?.findViewHolderForAdapterPosition(position)
                            val pb = vh?.itemView?.findViewById<ProgressBar>(R.id.pbar)
                            // This is an integer percentage. For example, 51200 bytes read of
                            // 102400 gives 51200 * 100 / 102400 = 50.
                            // A length the server does not report (-1 or 0) shows 0.
                            val progress = if (lengthOfFile > 0) total * 100 / lengthOfFile else 0
                            
                            pb?.progress = progress
                            if(progress >= 100) {
                                pb?.visibility = View.GONE
                            }
                        }
                    }
                )
                        
                
                // Only count bytes are written, because the last read can fill the buffer partly.
                output.write(data, 0, count)
                count = input.read(data)
                
            }
            // The file is flushed and closed before the finally block posts the rebind, so the
            // rebind's exists() check sees the finished file.
            output.flush()
            output.close()
            input.close()
        } catch (e : Exception) {
            // The failure is printed, and the partial file is deleted so it is never taken as the
            // sound; the rebind then shows the sound as not downloaded.
            e.printStackTrace()
            File(Util.soundDir+"/"+name).delete()
        } finally {
            // Rebinding the item re-checks the file, so its tint switches from lineColor to
            // textColor and its progress bar hides. The adapter is told on the main thread.
            Handler(Looper.getMainLooper()).post { loading.remove(name); recyclerView?.adapter?.notifyItemChanged(position) }
        }
    }

    inner class MusicAdapter : RecyclerView.Adapter<MusicAdapter.MusicViewHolder>() {

        inner class MusicViewHolder(val view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            return MusicViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.music_item,
                    parent, false
                )
            )
        }

        /**
         * Always 9 items. Positions above 4 index dname and downloadPath at position - 5.
         */
        override fun getItemCount() = names.size
        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            // Each cell is fixed at 95dp, converted to pixels.
            val cellHeight = Util.dpTopx(95f, holder.view.context)
            holder.view.layoutParams.height = (cellHeight).toInt()
            val round = holder.view.findViewById<View>(R.id.round)
            // Mark the currently selected sound
            when(val _music = Prefs.getInstance().music) {
                is Either.Left -> {
                    // Only bundled positions can be marked here. A position is marked when its raw
                    // id, looked up by name, equals the stored id. For example, if Prefs holds the
                    // id of music_forest, only position 2 shows the marker.
                    round.visibility = if(position > 4 || context.resources.getIdentifier(names[position], "raw", holder.view.context.applicationInfo.packageName) != _music.left) View.GONE else View.VISIBLE
                }

                is Either.Right -> {
                    // A downloadable position is marked when the stored path contains its file
                    // name. For example, a path ending in /cafe.mp3 marks position 7.
                    round.visibility = if(position > 4 && _music.right.contains(dname[position-5])) View.VISIBLE else View.GONE
                }

            }


            val img = holder.view.findViewById<ImageView>(R.id.imgView)
            // The image and the label are looked up by the same names entry in mipmap and string
            // resources.
            img.setImageResource(context.resources.getIdentifier(names[position], "mipmap", context.applicationInfo.packageName))

            val txt = holder.view.findViewById<TextView>(R.id.text_lab)
            txt.text = context.resources.getText(context.resources.getIdentifier(names[position], "string", context.applicationInfo.packageName))

            val pb = holder.view.findViewById<ProgressBar>(R.id.pbar)
            // The bar is hidden on every bind, so the rebind after a download finishes hides it. A
            // tap on a missing sound shows it again.
            pb.visibility = View.GONE

            holder.view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    if(position > 4) {
                        val f = File(Util.soundDir+"/"+dname[position-5])
                        // A file whose download still runs is not yet the sound, and is fetched once.
                        if(!f.exists() || dname[position-5] in loading) {
                            println("download path: ${downloadPath[position-5]}")
                            pb.visibility = View.VISIBLE
                            // add returns false when the name is already present, so a second tap
                            // only shows the bar and starts no second thread. Both the add and the
                            // remove run on the main thread.
                            if(loading.add(dname[position-5]))
                                // Network I/O cannot run on the main thread, so the download gets
                                // its own thread.
                                Thread(Runnable { download(downloadPath[position-5], dname[position-5], position) }).start()
                        } else {
                            // The sound is reported only once its file exists and no download for
                            // it is running.
                            click!!.invoke(Either.Right(f.path))
                            (parent as RelativeLayout).removeView(this@MusicView)
                        }
                    } else {
                        // Bundled sounds need no file, so the raw id is resolved from the name and
                        // passed straight on.
                        click!!.invoke(Either.Left(context.resources.getIdentifier(names[position], "raw", holder.view.context.applicationInfo.packageName)))
                        (parent as RelativeLayout).removeView(this@MusicView)
                    }
                }
            })

            // Sounds not yet downloaded are shown dimmed
            if(position > 4) {
                val f = File(Util.soundDir+"/"+dname[position-5])
                if(!f.exists()) {
                    img.setColorFilter(MTheme.lineColor)
                    txt.setTextColor(MTheme.lineColor)
                } else {
                    img.setColorFilter(MTheme.textColor)
                    txt.setTextColor(MTheme.textColor)
                }
            } else {
                // Bundled sounds are always present, so they always get full textColor.
                img.setColorFilter(MTheme.textColor)
                txt.setTextColor(MTheme.textColor)
            }
        }
    }
}
