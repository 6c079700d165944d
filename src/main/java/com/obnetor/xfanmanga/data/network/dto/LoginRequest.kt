package com.obnetor.xfanmanga.data.network.dto

import kotlinx.serialization.Serializable

/** 账号密码登录的请求 body（Strapi auth/local）；identifier 为用户名或邮箱 */
@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
)
