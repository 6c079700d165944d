package com.obnetor.xfanmanga.data.network

/**
 * 网络状态抽象。
 */
interface NetworkChecker {
    /** 检查当前设备是否具备可用网络连接 */
    fun isOnline(): Boolean
}
