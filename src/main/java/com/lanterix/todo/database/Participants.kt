package com.lanterix.todo.database

import com.cybenia.annotation.Column
import com.cybenia.annotation.PrimaryKey
import com.cybenia.annotation.Table
import com.cybenia.structure.BaseModel

@Table(database = FireDataBase::class)
class Participants: BaseModel() {


    @PrimaryKey var id: String = ""
    @Column(name = "names") var names: String = ""
    @Column var info: String = ""
    /**
     * New rows get the literal OWNER here, while info and status start empty.
     */
    @Column var owner: String = "OWNER"
    @Column var status: String = ""

}
