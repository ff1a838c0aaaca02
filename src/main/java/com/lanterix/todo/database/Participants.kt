/*
 * DBFlow table row for a participant with names, info and status text; owner defaults to the
 * literal OWNER and id to an empty string.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.structure.BaseModel

@Table(database = AppDatabase::class)
class Participants: BaseModel() {


    @PrimaryKey var id: String = ""
    @Column(name = "names") var names: String = ""
    @Column var info: String = ""
    @Column var owner: String = "OWNER"
    @Column var status: String = ""

}
