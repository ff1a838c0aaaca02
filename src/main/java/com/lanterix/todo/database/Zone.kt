/*
 * Models a sync zone keyed by zoneName, with its sync token and status flags, stubbed links to its
 * root and share records, and its records loaded one-to-many by pid. displayName prefers the
 * root's name, and zoneID pairs zoneName with ownerRecordName for requests. RecordSort orders
 * records by finshed ascending, then by priority descending, then by a mode read from
 * Prefs.instance.order on every comparison.
 */
package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase
import com.lanterix.todo.notification.Remind
import com.lanterix.todo.preference.Prefs
import com.lanterix.todo.request.CKRecordZone
import com.dbflow5.annotation.Column
import com.dbflow5.annotation.ForeignKey
import com.dbflow5.annotation.OneToMany
import com.dbflow5.annotation.PrimaryKey
import com.dbflow5.annotation.Table
import com.dbflow5.query.SQLite
import com.dbflow5.structure.BaseModel
import com.dbflow5.structure.oneToMany
import java.util.Comparator

@Table(database = AppDatabase::class)
class Zone: BaseModel() {
    @PrimaryKey
    var zoneName: String = ""
    @Column
    var zoneType: String = ""
    @Column
    var ownerRecordName: String? = null

    @Column
    var syncToken: String = ""
    
    @Column
    var upStatus: Int = 0

    @Column
    var initiaZone: Int = 0

    @Column
    var others: Int = 0


    @ForeignKey(stubbedRelationship = true)
    var root: ZRoot? = null

    @ForeignKey(stubbedRelationship = true)
    var share: Share? = null
    fun zoneID(): CKRecordZone.ID {
        return CKRecordZone.ID(zoneName, ownerRecordName)
    }

    fun displayName(): String {
        // Without a root, uses the text before the first "~!~"; split always yields at least one
        // element, so [0] exists even when the separator is absent.
        return root?.name ?: zoneName.split("~!~")[0]
    }
    
    @get:OneToMany(methods = [OneToMany.Method.ALL], variableName = "contents")
    var contents: List<Record>? by oneToMany {
        SQLite.select().from(Record::class).where(Record_Table.pid.eq(zoneName))
    }

    class RecordSort: Comparator<Record> {
        override fun compare(o1: Record?, o2: Record?): Int {
            // The !! operators throw if the list holds a null record.
            var diff = o1!!.finshed.compareTo(o2!!.finshed)
            if (diff == 0) {
                diff = o1.priority.compareTo(o2.priority)
                if (diff != 0) {
                    // Negated so higher priority comes first, e.g. priorities 3 and 1 compare to
                    // 1, which becomes -1 and puts 3 ahead.
                    diff = -diff
                } else {
                    // Modes 0 and any unknown value sort by true_order descending, mode 1
                    // ascending, and modes 3 and 4 by content ascending and descending; mode 2
                    // reverses the parsed reminder order, with ties falling back to true_order
                    // descending.
                    when (Prefs.instance.order) {
                        0 -> {
                            diff = o1.true_order.compareTo(o2.true_order)
                            diff = -diff
                        }
                        1 -> {
                            return o1.true_order.compareTo(o2.true_order)

                        }
                        2 -> {
                            diff = -Remind.parse(o1.x_remind).compareTo(Remind.parse(o2.x_remind))
                            if (diff != 0) {
                                return diff
                            } else {
                                diff = o1.true_order.compareTo(o2.true_order)
                                diff = -diff
                            }
                        }
                        3 -> {
                            diff = o1.content.compareTo(o2.content)
                        }
                        4 -> {
                            diff = o1.content.compareTo(o2.content)
                            diff = -diff
                        }
                        else -> {
                            diff = o1.true_order.compareTo(o2.true_order)
                            diff = -diff
                        }
                    }
                }
            }
            return diff
        }
    }
}
