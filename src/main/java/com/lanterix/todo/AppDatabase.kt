/*
 * Declares an abstract DBFlow database type with no members.
 */
package com.lanterix.todo

import com.dbflow5.config.DBFlowDatabase

abstract class AppDatabase : DBFlowDatabase()
