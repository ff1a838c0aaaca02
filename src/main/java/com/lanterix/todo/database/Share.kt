/*
 * Stores a share entry keyed by rname and tied to its Zone by a stubbed foreign key. It gathers
 * its participants from the Share_Participants link table, matched on share_rname.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.dbflow5.annotation.ForeignKey
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel

@Table(database = AppDatabase::class)
class Share: BaseModel() {
    @ForeignKey(stubbedRelationship = true)
    var zone: Zone? = null

    @PrimaryKey
    var rname: String = ""

    // Links whose participant no longer exists are deleted while collecting.
    fun participants(): List<Participants> {
        val result: MutableList<Participants> = ArrayList()
        // Runs on the database registered for Share_Participants, so it finds links even when this
        // share is not yet loaded.
        val p = SQLite.select().from(Share_Participants::class).where(Share_Participants_Table.share_rname.eq(rname))
                .queryList(FlowManager.getDatabaseForTable(Share_Participants::class.java))
        for (tp in p) {
            tp.participants?.let { result.add(it) } ?: kotlin.run { tp.delete() }
        }
        return result
    }
}
