/*
 * Opens ocr.db at version 1 and creates result_history on its first open, with SQLite assigning
 * each _id. Each insertHistoryItem call writes one row through writableDatabase, which opens the
 * database on first use. time holds epoch milliseconds as CameraActivity stores them, and result
 * holds the Gson JSON of the answer.
 */
package com.ixmenix.ocr.model.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The recognition history, a SQLite table. */
class ResultHistoryDao(context: Context?) : SQLiteOpenHelper(context, "ocr.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE result_history (_id INTEGER PRIMARY KEY, local_path TEXT, title TEXT, type INTEGER, result TEXT, time INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insertHistoryItem(bean: ResultHistoryTableBean) {
        writableDatabase.insert("result_history", null, ContentValues().apply {
            put("local_path", bean.localPath)
            put("title", bean.title)
            put("type", bean.type)
            put("result", bean.result)
            put("time", bean.time)
        })
    }
}
