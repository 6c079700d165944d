package com.obnetor.xfanmanga.data.auth

import com.obnetor.xfanmanga.data.network.AuthService
import com.obnetor.xfanmanga.data.network.NetworkException
import com.obnetor.xfanmanga.data.network.NetworkResult
import com.obnetor.xfanmanga.data.network.dto.AuthResponse
import com.obnetor.xfanmanga.data.network.dto.LoginRequest
import com.obnetor.xfanmanga.data.network.dto.ProfileUser
import com.obnetor.xfanmanga.data.network.dto.UpdateProfileRequest
import com.obnetor.xfanmanga.data.network.safeNetworkCall

/**
 * 账号仓库：账号密码登录与个人资料读写。
 *
 * Unlike the other repositories these return the value directly and throw a [NetworkException]
 * on failure, whose message is meant for the user.
 */
class AuthRepository(
    private val service: AuthService
) {
    /**
     * 账号密码登录；账号或密码错误时抛出带说明的 [NetworkException.ClientError]。
     */
    suspend fun login(identifier: String, password: String): AuthResponse =
        try {
            unwrap(safeNetworkCall { service.login(LoginRequest(identifier = identifier, password = password)) })
        } catch (e: NetworkException.ClientError) {
            // Strapi answers wrong credentials with 400 (401 on some setups).
            if (e.code == 400 || e.code == 401) {
                throw NetworkException.ClientError(e.code, "账号或密码错误", e)
            }
            throw e
        }

    /** 当前登录用户的资料（需要登录）。 */
    suspend fun getMe(): ProfileUser =
        unwrap(safeNetworkCall { service.getMe().data })

    /** 修改昵称和/或头像；null 的字段不提交。返回服务器保存后的资料。 */
    suspend fun updateProfile(displayName: String?, avatar: String?): ProfileUser =
        unwrap(safeNetworkCall {
            service.updateMe(UpdateProfileRequest(displayName = displayName, avatar = avatar)).data
        })

    private fun <T> unwrap(result: NetworkResult<T>): T = when (result) {
        is NetworkResult.Success -> result.data
        is NetworkResult.Error -> throw result.exception
        is NetworkResult.Loading -> error("Unexpected loading state")
    }
}
