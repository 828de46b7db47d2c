/*
 * A ContentProvider kept only for its creation hook. Android creates providers while the app
 * process starts, before Application.onCreate, so onCreate turns Huawei vendor push
 * auto-initialization off through HuaweiPushInitializer early in startup. Every query and write
 * method is a stub that returns null or zero.
 */
package com.selteto.push.huawei

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import huaweipush.HuaweiPushInitializer

/**
 * 仅用于接管华为厂商 Push 的自动初始化。
 */
class HuaweiPushAutoInitGuardProvider : ContentProvider() {
    /**
     * 创建时关闭华为厂商 Push 的自动初始化。
     */
    override fun onCreate(): Boolean {
        // Without a context the switch cannot be written, so creation stops here and returns
        // false.
        val context = context ?: return false
        HuaweiPushInitializer.setAutoInitEnabled(
            context = context,
            enabled = false
        )
        return false
    }

    /**
     * 当前 Provider 无需对外暴露内容。
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    /**
     * 当前 Provider 无需对外暴露 MIME 类型。
     */
    override fun getType(uri: Uri): String? = null

    /**
     * 当前 Provider 不支持写入内容。
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * 当前 Provider 不支持删除内容。
     */
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    /**
     * 当前 Provider 不支持更新内容。
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
