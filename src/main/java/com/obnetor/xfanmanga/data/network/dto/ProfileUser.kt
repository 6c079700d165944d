package com.obnetor.xfanmanga.data.network.dto

/** profile/me 返回的用户资料：与登录返回的用户同形 */
typealias ProfileUser = AuthUser
