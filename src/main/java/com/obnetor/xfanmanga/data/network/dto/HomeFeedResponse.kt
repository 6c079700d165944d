package com.obnetor.xfanmanga.data.network.dto

import com.obnetor.xfanmanga.data.network.StrapiResponse

/** home-feed 的响应：标准 Strapi 包装，data 为首页各区块 */
typealias HomeFeedResponse = StrapiResponse<HomeFeedPayload>
