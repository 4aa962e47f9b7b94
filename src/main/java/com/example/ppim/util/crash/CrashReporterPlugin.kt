package com.example.ppim.util.crash

import android.content.Context

/**
 * 崩溃上报插件接口
 */
interface CrashReporterPlugin {

    /** 插件名称 */
    val name: String

    /**
     * 初始化回调
     * @param context Context
     */
    fun initialize(context: Context)

    /**
     * 记录非致命异常。
     *
     * @param error 被捕获的异常
     * @param context 额外上下文键值
     */
    fun recordNonFatal(error: Throwable, context: Map<String, String>?)

    /**
     * 推送面包屑日志。
     */
    fun addBreadcrumb(breadcrumb: Breadcrumb)

    /**
     * 设置用户标识，用于平台侧筛选。
     */
    fun setUserId(userId: String)

    /**
     * 设置自定义键值。
     */
    fun setCustomValue(key: String, value: String)
}
