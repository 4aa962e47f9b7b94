package com.example.ppim.data.remote.encryption

/** [HttpEncryptionPolicy] 对一个请求的判定。 */
enum class HttpEncryptionAction {
    /** 请求体（若有）与响应体走会话加密。 */
    ENCRYPT,

    /** 原样收发：握手、公开配置、非 JSON（如 multipart 上传）及非业务路径。 */
    PLAIN,
}
