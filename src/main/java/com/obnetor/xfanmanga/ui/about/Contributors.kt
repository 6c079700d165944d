package com.obnetor.xfanmanga.ui.about

/** 贡献者数据 */
val CONTRIBUTORS = listOf(
    Contributor(
        role = "开发者",
        name = "Alex Doe",
        avatar = "https://cdn.example/userAvatar/avatar1.jpg",
        homepage = "https://blog.example",
        bio = "你如我冬日暖阳"
    ),
    Contributor(
        role = "主要贡献者",
        name = "Sam Roe",
        avatar = "https://cdn.example/userAvatar/avatar2.jpg",
        homepage = "https://github.com/sample-user",
    ),  Contributor(
        role = "主要贡献者",
        name = "Kim Poe",
        avatar = "https://cdn.example/userAvatar/avatar3.webp",
        homepage = "",
        act = "资源上传&内容管理"
    )
)
