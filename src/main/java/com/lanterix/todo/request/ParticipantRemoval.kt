/*
 * A callable that deletes each local Participants row whose id is the given email followed by the
 * literal USER, using DBFlow's database for that table.
 */
package com.lanterix.todo.request

import com.lanterix.todo.database.Participants
import com.lanterix.todo.database.Participants_Table
import com.dbflow5.config.FlowManager
import com.dbflow5.query.SQLite

class ParticipantRemoval(private val email: String) : () -> Unit {

    override fun invoke() {
        val list = SQLite.select().from(Participants::class)
            .where(Participants_Table.id.eq("${email}USER"))
            .queryList(FlowManager.getDatabaseForTable(Participants::class.java))
        // An empty result deletes nothing.
        list.forEach {
            it.delete()
        }
    }
}
