package com.lanterix.todo.database

import com.lanterix.todo.AppDatabase

// The table annotations name the one AppDatabase under these two names.
typealias FireDataBase = AppDatabase
typealias Database = AppDatabase
