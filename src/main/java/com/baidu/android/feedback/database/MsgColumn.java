/*
 * Column names of MsgInfo; each constant's name() is used as-is in the SQL.
 */
package com.baidu.android.feedback.database;

enum MsgColumn {
    _id, msg_id, msg_from, has_read, msg_body, time
}
