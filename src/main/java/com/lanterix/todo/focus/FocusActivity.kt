/*
 * Runs the focus timer screen. A TomatoInterface (Tomato, Timing or CountDown, chosen by the
 * bottom selector) keeps time, while two ValueAnimators move a sphere around the progress ring and
 * fill the ring itself. The start button walks the TState machine, and the end of each Tomato
 * phase comes back through complete, which starts the next phase at once in auto mode or else
 * waits for a tap. Every slot the timing reports through generate is kept in slot until the
 * complete button adds their total to the day's History_Root and may save a History for the Record
 * named by the "rid" extra. Music plays through a bound MusicService whose binder can still be
 * null early on, so each use of it is null-safe.
 */
package com.lanterix.todo.focus

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Path
import android.graphics.PathMeasure
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanterix.todo.R
import com.lanterix.todo.database.History
import com.lanterix.todo.database.History_Root
import com.lanterix.todo.database.Record
import com.lanterix.todo.database.Record_Table
import com.lanterix.todo.history.Either
import com.lanterix.todo.main.HAppCompatActivity
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.request.Cloud
import com.lanterix.todo.util.BarView
import com.lanterix.todo.util.MTheme
import com.lanterix.todo.util.TomatoSelector
import com.lanterix.todo.util.Util
import com.lanterix.todo.util.locale
import com.lanterix.todo.util.toJsonStr
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.github.kittinunf.fuel.util.encodeBase64ToString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Date

class FocusActivity : HAppCompatActivity() {

    /**
     * State of the start button, read on each tap: start is idle, pause means running (the button
     * offers Pause), conti means paused, work and rest wait for the user to begin the next Tomato
     * phase, and skip means a rest is running and may be skipped.
     */
    enum class TState {
        start, pause, conti, skip, work, rest
    }

    var tstate = TState.start
    private lateinit var conn: MyConn
    var binder: MusicService.MyBinder? = null

    /**
     * Slots gathered by generate. Nothing here clears the list, so slots from every phase and
     * every mode change in this activity's life are summed when the complete button is pressed.
     */
    private var slot: MutableList<SlotValue> = mutableListOf()
    internal val prefs: Prefs by lazy {
        Prefs.instance
    }

    /**
     * Kept so pause, resume and cancel can reach the running animations. Both stay null until
     * start runs, and ringAnimator stays null in Timing mode.
     */
    private var sphereAnimator: ValueAnimator? = null
    private var ringAnimator: ValueAnimator? = null

    /**
     * Called by Tomato when a phase ends. It pauses music and cancels the current animations
     * first. Then it either restarts at once with the timing's circle (auto mode) or leaves the
     * button waiting in work or rest. Inside this lambda, this refers to the activity.
     */
    var complete: (Tomato.TomatoStatus) -> Unit = { status ->
        val button = findViewById<Button>(R.id.startButton)
        val autoMode = Prefs.instance.auto_mode
        binder?.pause()
        this.cancel()
        when (status) {
            Tomato.TomatoStatus.work -> {
                if (autoMode) {
                    this.tstate = TState.pause
                    button.text = resources.getString(R.string.Pause)
                    this.start(this.timing.circle())
                    this.binder?.resume()
                    // In strict mode a running phase cannot be paused, matching the rule applied
                    // after every button tap.
                    button.setEnabled(!Prefs.instance.strict_mode)
                } else {
                    this.tstate = TState.work
                    button.text = resources.getString(R.string.StartWork)
                    button.setEnabled(true)
                }

                println("complete......" + status.getD() + "开始工作")
            }

            Tomato.TomatoStatus.rest -> {
                // Auto mode goes straight into the skip state, so the button at once offers to
                // skip the rest that is now running.
                if (autoMode) {
                    this.tstate = TState.skip
                    button.text = resources.getString(R.string.SkipRest)
                    this.start(this.timing.circle())
                    this.binder?.resume()
                } else {
                    this.tstate = TState.rest
                    button.text = resources.getString(R.string.StartRest)
                }
                // Enabled in both cases, since a running rest may always be skipped, even in
                // strict mode.
                button.setEnabled(true)
                println("complete......" + status.getD() + "开始休息")
            }

            // Handled the same way as rest; only the status differs.
            Tomato.TomatoStatus.longrest -> {
                if (autoMode) {
                    this.tstate = TState.skip
                    button.text = resources.getString(R.string.SkipRest)
                    this.start(this.timing.circle())
                    this.binder?.resume()
                } else {
                    this.tstate = TState.rest
                    button.text = resources.getString(R.string.StartRest)
                }
                button.setEnabled(true)
                println("complete......" + status.getD() + "开始休息")
            }
        }
    }

    var generate: (SlotValue) -> Unit = {
        println("slotvalue: " + it.begin + " " + it.length)
        slot.add(it)
    }

    /**
     * Property initializers run in declaration order, so complete and generate already hold their
     * lambdas when this default Tomato is built. It is replaced whenever the selector mode
     * changes.
     */
    var timing: TomatoInterface = Tomato(complete, generate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_focus)

        val root = findViewById<RelativeLayout>(R.id.root)
        root.setBackgroundColor(MTheme.bgColor)
        val tx = findViewById<TextView>(R.id.focus_time)
        tx.setTextColor(MTheme.textColor)
        findViewById<RoundLayout>(R.id.p_sphere).setBackgroundColor(MTheme.textColor)
        val intent = Intent(this, MusicService::class.java)
        this.conn = MyConn()
        // Binding is asynchronous. binder is set only later in MyConn.onServiceConnected, so a tap
        // on start before then plays no music.
        this.bindService(intent, conn, BIND_AUTO_CREATE)

        val view = this.findViewById<TextView>(R.id.textview)
        view.setTextColor(MTheme.textColor)
        // The Record whose id comes from the "rid" extra supplies the task text. When none
        // matches, the text view keeps its layout text.
        val rid = this.intent.getStringExtra("rid")
        val record = SQLite.select().from(Record::class).where(Record_Table.id.eq(rid))
            .queryList(FlowManager.getDatabaseForTable(Record::class.java)).firstOrNull()
        if (record != null) {
            view.text = record.content
        }

        val bar = this.findViewById<BarView>(R.id.focus_a_top)
        // Shows the default Tomato's full circle before anything starts.
        this.timeToText(this.timing.circle())
        bar.listener = object : BarView.BarViewListener {
            override fun exit() {
                finish()
            }

            override fun setting() {
                val intent = Intent(this@FocusActivity, FocusSettingActivity::class.java)
                startActivity(intent)
            }
        }
        val progress = findViewById<SimpleRoundProgress>(R.id.srpView)
        val sb = this.findViewById<Button>(R.id.startButton)
        sb.setTextColor(MTheme.textColor)
        sb.setBackgroundColor(MTheme.bgColor)
        val selector = this.findViewById<TomatoSelector>(R.id.focus_a_bottom)
        // Changing mode stops whatever is running, returns the button to start and swaps in a
        // fresh timing object. Slots already reported by the old timing stay in slot.
        selector.listener = object : TomatoSelector.TomatoSelectorListener {
            override fun change(mode: TomatoSelector.TomatoMode) {
                this@FocusActivity.cancel()
                this@FocusActivity.tstate = TState.start
                sb.text = resources.getString(R.string.Start)
                when (mode) {
                    TomatoSelector.TomatoMode.tomato -> {
                        this@FocusActivity.timing = Tomato(complete, generate)
                        progress.setProgress(0f)
                        bar.setTitle(resources.getString(R.string.pomodoro))
                    }

                    TomatoSelector.TomatoMode.timer -> {
                        this@FocusActivity.timing = Timing(generate)
                        // Timer mode shows a full ring (360), since it has no fixed length.
                        progress.setProgress(360f)
                        bar.setTitle(resources.getString(R.string.timer))
                    }

                    TomatoSelector.TomatoMode.countdown -> {
                        // The countdown length comes from prefs.work. When it finishes, the lambda
                        // returns the screen to the idle start state and pauses music.
                        this@FocusActivity.timing = CountDown(
                            this@FocusActivity.prefs.work,
                            {
                                val button = findViewById<Button>(R.id.startButton)
                                this@FocusActivity.tstate = TState.start
                                button.text = resources.getString(R.string.Start)
                                button.setEnabled(true)
                                cancel()
                                binder?.pause()
                            },
                            generate
                        )
                        progress.setProgress(0f)
                        bar.setTitle(resources.getString(R.string.countdown))
                    }
                }
                println("circle: " + this@FocusActivity.timing.circle())
                this@FocusActivity.timeToText(this@FocusActivity.timing.circle())
                // Music is stopped so the next start begins it afresh.
                this@FocusActivity.binder?.stop()
            }
        }

        sb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Each tap advances tstate, e.g. start → pause → conti → pause, or rest → skip →
                // work for Tomato phases.
                when (this@FocusActivity.tstate) {
                    TState.start -> {

                        println("start......")
                        this@FocusActivity.tstate = TState.pause
                        sb.text = resources.getString(R.string.Pause)
                        this@FocusActivity.start(this@FocusActivity.timing.circle())
                        println("the binder: " + (this@FocusActivity.binder == null))
                        // Applies the saved music choice, then starts playback only if it is not
                        // already playing. Both steps do nothing while binder is still null.
                        this@FocusActivity.playMusic(Prefs.instance.music)
                        this@FocusActivity.binder?.let { if (!it.isPalying()) it.start() }
                        // Showing the complete button and hiding the selector keeps the mode from
                        // being switched mid-session.
                        this@FocusActivity.findViewById<Button>(R.id.completeButton).visibility =
                            View.VISIBLE
                        this@FocusActivity.findViewById<TomatoSelector>(R.id.focus_a_bottom).visibility =
                            View.INVISIBLE
                    }

                    TState.pause -> {
                        println("pause......")
                        this@FocusActivity.tstate = TState.conti
                        sb.text = resources.getString(R.string.Continue)
                        // pause() stops the timing and both animators together; the conti branch
                        // reverses this with resume().
                        this@FocusActivity.pause()
                        this@FocusActivity.binder?.pause()
                    }
                    //conti是那个从暂停到继续的过程
                    TState.conti -> {
                        println("conti......")
                        this@FocusActivity.tstate = TState.pause
                        sb.text = resources.getString(R.string.Pause)
                        this@FocusActivity.resume()
                        this@FocusActivity.binder?.resume()
                    }

                    TState.work -> {
                        println("work......")
                        this@FocusActivity.tstate = TState.pause
                        sb.text = resources.getString(R.string.Pause)
                        // Both the work and rest taps restart timing and animations with the
                        // timing's current circle length.
                        this@FocusActivity.start(this@FocusActivity.timing.circle())
                        this@FocusActivity.binder?.resume()
                    }

                    TState.rest -> {
                        println("rest......")
                        this@FocusActivity.tstate = TState.skip
                        sb.text = resources.getString(R.string.SkipRest)
                        this@FocusActivity.start(this@FocusActivity.timing.circle())
                        this@FocusActivity.binder?.resume()

                    }

                    // skip is entered only from the rest branches, and rest is set only by
                    // complete, which only a Tomato calls. The selector resets the state to start
                    // whenever it swaps timing, so the cast finds a Tomato.
                    TState.skip -> {

                        println("skip......")
                        this@FocusActivity.tstate = TState.work
                        sb.text = resources.getString(R.string.StartWork)
                        (this@FocusActivity.timing as Tomato).skip()
                        this@FocusActivity.cancel()
                        this@FocusActivity.binder?.pause()

                    }
                }
                // Strict mode disables the button only in the pause (running) state, so a running
                // session cannot be paused; every other state leaves it tappable.
                sb.isEnabled = !(Prefs.instance.strict_mode && this@FocusActivity.tstate == TState.pause)
            }
        })
        val button = this.findViewById<Button>(R.id.completeButton)
        button.setTextColor(MTheme.lineColor2)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A running timing is paused so the clock does not advance while the dialog is up.
                if (this@FocusActivity.tstate == TState.pause)
                    this@FocusActivity.timing.pause()
                // Total length of all collected slots. It is added to the root's duration below
                // and passed on to the History.
                val d = slot.map { it.length }.reduce { acc, i ->
                    acc + i
                }
                // History_Root.target gives the root for the current date. As written below, its
                // slotdata stores a slot list as JSON encoded with Base64.
                val root = History_Root.target(Date())

                root.duration += d
                val sd = root.slotdata
                val gson = Gson()
                // Existing slot data is turned back into text by toJsonStr, parsed as a list of
                // SlotValue, extended with this session's slots and re-encoded, so earlier slots
                // of the day are kept.
                if (sd != null) {
                    val str = sd.toJsonStr()
                    val type = object : TypeToken<List<SlotValue>>() {}.type
                    val list = Gson().fromJson<MutableList<SlotValue>>(str, type)
                    list.addAll(slot)
                    root.slotdata = gson.toJson(list).encodeBase64ToString()
                } else {
                    root.slotdata = gson.toJson(slot).encodeBase64ToString()

                }
                // Saved locally, then handed to Cloud.historyRoot, before the dialog asks whether
                // the task itself is done.
                root.save()
                Cloud.historyRoot(root)
                alert(root, d)
            }
        })

        val mb = this.findViewById<ImageButton>(R.id.music_b)
        mb.setColorFilter(MTheme.textColor)
        mb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // MusicView reports the chosen track, which is stored in Prefs and switched in at
                // once through playMusic.
                val musicView = MusicView(this@FocusActivity, {
                    Prefs.instance.music = it
                    this@FocusActivity.playMusic(it)
                })
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                musicView.layoutParams = layoutParams

                val root = this@FocusActivity.findViewById<RelativeLayout>(R.id.root)
                // The picker is laid over the whole root layout.
                root.addView(musicView)

            }

        })
    }

    /**
     * Both buttons finish the activity; only Completed records a History.
     */
    private fun alert(root: History_Root, duration: Double) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.TaskComplete.locale())
        builder.setPositiveButton(R.string.Completed.locale(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val rid = this@FocusActivity.intent.getStringExtra("rid")
                val rec = SQLite.select().from(Record::class).where(Record_Table.id.eq(rid))
                    .queryList(FlowManager.getDatabaseForTable(Record::class.java)).firstOrNull()
                if (rec != null) {
                    // The History copies content, order and group from the Record, links to the
                    // day's root by its key and carries the summed duration.
                    val his = History()
                    his.content = rec.content
                    his.modify = System.currentTimeMillis()
                    his.true_order = rec.true_order
                    his.key = root.key
                    his.groupID = rec.pid
                    his.duration = duration
                    his.save()
                    Cloud.history(his)
                }
                this@FocusActivity.finish()
            }
        })


        builder.setNegativeButton(R.string.NotYet.locale(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                this@FocusActivity.finish()
            }
        })

        builder.show()
    }

    inner class MyConn : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            println("on service connect")
            // This is the only place binder is assigned, which is why every binder call in the
            // activity is null-safe.
            this@FocusActivity.binder = service as MusicService.MyBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            println("on service disconnect")
        }

    }

    internal fun playMusic(aid: Either<Int, String>) {
        println("play music")
        val b = this.binder ?: return
        val playing = b.isPalying()
        if (b.isPalying()) b.stop()
        when (aid) {
            is Either.Left -> b.setAid(aid.left)
            is Either.Right -> {
                val r = aid.right
                println("either right: " + r)
                b.setUri(Uri.parse("file://" + r))
            }
        }
        if (playing) b.start()
    }

    private fun pause() {
        this.timing.pause()
        this.sphereAnimator?.pause()
        this.ringAnimator?.pause()
    }

    private fun resume() {
        this.timing.resume()
        this.sphereAnimator?.resume()
        this.ringAnimator?.resume()
    }

    /**
     * The sphere's position before start moved it, saved in start and restored by cancel; 0 means
     * not yet saved.
     */
    private var ox = 0f
    private var oy = 0f

    /**
     * Ends the timing and animations and puts the screen back to its idle look: the circle's time,
     * an empty ring and the sphere back in place. complete and the selector call it before a new
     * start.
     */
    fun cancel() {
        this.timing.end()
        this.sphereAnimator?.cancel()
        this.ringAnimator?.cancel()
        this.timeToText(this.timing.circle())
        val progress = this.findViewById<SimpleRoundProgress>(R.id.srpView)
        progress.setProgress(0f)
        val layout = this.findViewById<RoundLayout>(R.id.p_sphere)
        // Restores only when both were saved. Before the first start both are 0, and the sphere is
        // left where it is.
        if (this.ox != 0f && this.oy != 0f) {
            layout.x = this.ox
            layout.y = this.oy
        }

    }

    /**
     * duration is the length of one ring lap in ms; callers pass timing.circle().
     */
    fun start(duration: Long) {
        println("start..." + duration)
        this.timeToText(this.timing.circle())
        this.timing.start()

        val progress = findViewById<SimpleRoundProgress>(R.id.srpView)

        fun dpTopx(dp: Float): Float {
            return Util.dpTopx(dp, this)
        }

        val layout = this.findViewById<RoundLayout>(R.id.p_sphere)

        // Centre of the progress view; the sphere orbits a circle 1.5dp inside its edge.
        val px = progress.x + progress.width / 2
        val py = progress.y + progress.height / 2
        this.ox = layout.x
        this.oy = layout.y

        val path = Path()
        path.addCircle(
            px,
            py,
            progress.width.toFloat() / 2 - dpTopx(1.5f),
            Path.Direction.CW
        )
        val pathMeasure = PathMeasure(path, true)
        val animator = ValueAnimator.ofFloat(0f, pathMeasure.length)
        // One sphere lap takes 60 s, whatever the phase length, and it repeats until cancelled.
        animator.duration = 60000
        animator.interpolator = LinearInterpolator()
        // ❇️设置无限循环
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Float
            val pos = FloatArray(2)
            // Shifts the start by three quarters of the circumference. For example, with length
            // 1000, value 100 maps to 850 and value 400 to 150, so the lap begins a quarter turn
            // before the path's own start point.
            val phase = when {
                value < pathMeasure.length / 4 -> value + pathMeasure.length / 4 * 3
                else -> value - pathMeasure.length / 4
            }
            pathMeasure.getPosTan(phase, pos, null)
            // The 5dp offset places the layout's top-left corner up and to the left of the point
            // on the path.
            layout.x = pos[0] - dpTopx(5f)
            layout.y = pos[1] - dpTopx(5f)
            // Each sphere update also refreshes the clock text from timing.duration().
            this.timeToText(this.timing.duration())

        }

        animator.start()
        sphereAnimator = animator




        // Timer mode keeps a full ring. Other modes fill it from 0 to 360 degrees over duration;
        // e.g. a 1,500,000 ms lap shows 180 after 750,000 ms.
        if (this.timing is Timing) {
            progress.setProgress(360f)
        } else {
            val animator1 = ValueAnimator.ofFloat(0f, pathMeasure.length)
            animator1.duration = duration
            animator1.interpolator = LinearInterpolator()
            // ❇️设置无限循环
            animator1.repeatCount = ValueAnimator.INFINITE
            animator1.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Float
                progress.setProgress(value / pathMeasure.length * 360)
            }
            animator1.start()
            ringAnimator = animator1
        }
    }

    /**
     * Formats milliseconds, dropping the fraction: 125,000 ms gives 02:05 and 3,725,000 ms gives
     * 01:02:05. The hour field appears only from one hour up.
     */
    fun timeToText(t: Long) {
        val sec = t / 1000
        val hour = sec / 3600
        if (hour >= 1) {
            val minute = (sec % 3600 / 60)
            val s = sec % 60
            val view = this.findViewById<TextView>(R.id.focus_time)
            view.text = String.format("%02d:%02d:%02d", hour, minute, s)
        } else {
            val minute = sec / 60
            val s = sec % 60
            val view = this.findViewById<TextView>(R.id.focus_time)
            view.text = String.format("%02d:%02d", minute, s)
        }
    }

    /**
     * Music is stopped before unbinding. Then the timing and animators are ended, so no animator
     * keeps updating the finished activity's views.
     */
    override fun onDestroy() {
        this.binder?.stop()
        unbindService(this.conn)
        this.cancel()
        super.onDestroy()
    }

}
