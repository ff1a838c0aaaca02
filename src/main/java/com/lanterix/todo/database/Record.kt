/*
 * Task records stored with DBFlow, each with a Snowflake id, an optional zone pid, ordering,
 * completion state and a reminder in x_remind. fields() and firebaseFields() build sync maps,
 * rstr() turns a record and its reminder into a delimited line, and refresh() moves a repeating
 * date reminder forward and saves it.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.request.CKValue
import com.lanterix.todo.snowflake.Snowflake
import com.lanterix.todo.util.ttime
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel
import com.github.kittinunf.fuel.util.encodeBase64ToString
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date

@Table(database = AppDatabase::class)
class Record : BaseModel() {

    /**
     * rstr() takes the last six characters of this id, so it must be at least six long or
     * substring throws.
     */
    @PrimaryKey var id: String = Snowflake.nextID().toString()
    @Column
    var rname: String = ""
    @Column
    var pid: String? = null
    @Column
    var finshed: Int = 0
    @Column
    var priority: Int = 0
    @Column
    var show_state: Int = 1

    @Column
    var showStatus: Int = 0
    @Column
    var upStatus: Int = 0

    @Column
    var true_order: Double = System.currentTimeMillis() / 1000.0

    @Column
    var modify: Long = System.currentTimeMillis()

    @Column
    var x_remind = Remind(0).toByte()

    @Column
    var content: String = ""

    @Column
    var recordChangeTag: String? = null

    /**
     * The id is sent under the timestamp key and x_remind is base64-encoded for BYTES;
     * firebaseFields() passes x_remind unchanged and has no id.
     */
    fun fields() = mapOf(
        "true_order" to CKValue(true_order, "DOUBLE"),
        "modify" to CKValue(modify, "TIMESTAMP"),
        "finshed" to CKValue(finshed, "INT64"),
        "show_state" to CKValue(show_state, "INT64"),
        "priority" to CKValue(priority, "INT64"),
        "content" to CKValue(content, "STRING"),
        "timestamp" to CKValue(id, "STRING"),
        "x_remind" to CKValue(x_remind.encodeBase64ToString(), "BYTES")
    )

    fun firebaseFields() = hashMapOf<String, Any?>(
        "true_order" to true_order,
        "modify" to modify,
        "finshed" to finshed,
        "show_state" to show_state,
        "priority" to priority,
        "content" to content,
        "x_remind" to x_remind
    )

    // Builds the "~!~"-separated reminder descriptor; empty when no reminder is due
    fun rstr(): String {
        // When the parsed Remind has a position, that case wins over any date below.
        val remind = Gson().fromJson(x_remind, Remind::class.java)
        val position = remind.position
        val date = remind.date

        val shortId = id.substring(id.length - 6, id.length)
        val zone = SQLite.select()
            .from(Zone::class)
            .where(Zone_Table.zoneName.eq(pid))
            .queryList(
                FlowManager.getDatabaseForTable(Zone::class.java)
            )
            .firstOrNull()
        // Null when no Zone matches pid; the concatenation then writes the text null as the last
        // field.
        val zoneName = zone?.displayName()
        return if (position != null) {
            this@Record.x_remind + "~!~" + this@Record.content + "~!~" + this@Record.id + "~!~" + shortId
        } else if (date != null) {
            val mode = date.mode
            // date.date is scaled by 1000 and offset by ttime(), so next is in milliseconds and
            // can be compared with Date().time.
            val next = mode.next(date.date * 1000 + ttime(), Date().time)

            println("rstr: $next ${this@Record.content}")
            // A date reminder gives a five-field line only if remind is set and next is not
            // already past.
            if (date.remind && next >= Date().time) {
                this@Record.x_remind + "~!~" + this@Record.content + "~!~" + this@Record.id + "~!~" + shortId + "~!~" + zoneName
            } else {
                ""
            }
        } else {
            ""
        }
    }

    // Moves a repeating reminder to its next occurrence, at most once per day
    private fun refresh() {
        val remind = Gson().fromJson(x_remind, Remind::class.java)
        val date = remind.date
        if (date != null) {
            val mode = date.mode
            val next = mode.next(date.date * 1000 + ttime(), Date().time)
            val current = Calendar.getInstance().apply {
                time = Date()
            }
            val modified = Calendar.getInstance().apply {
                timeInMillis = modify
            }
            // Reversing that scaling turns next back into seconds; a value equal to date.date
            // means the reminder is already current.
            if (date.date != (next - ttime()) / 1000) {
                // Only DAY_OF_YEAR is compared, so a modify on the same day number blocks the
                // update.
                if (current[Calendar.DAY_OF_YEAR] != modified[Calendar.DAY_OF_YEAR]) {
                    date.date = (next - ttime()) / 1000
                    x_remind = remind.toByte()
                    modify = System.currentTimeMillis()
                    save()
                }
            }
        }
    }

}
