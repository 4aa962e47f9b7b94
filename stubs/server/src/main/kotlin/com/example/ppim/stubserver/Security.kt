// Stand-in for the app's backend (see StubServer.kt): the account's own settings and security. Password change,
// login sessions (the account's tokens) and their revocation, the devices it logged in on, its login log,
// trusted devices, privacy options, teen mode, binding or changing the phone (SMS codes to the bound phone use
// the scene the app names; the new number reaches the account's timeline as 108) and deactivation.
package com.example.ppim.stubserver

private class LoginRecord(val id: Int, val deviceId: String, val ok: Boolean, val at: Long)

private class Settings {
    var findMeMethod = 0
    var groupInvite = 1
    var multiDevice = true
    var teenMode = false
    val trusted = LinkedHashMap<String, Long>()
}

internal class Security(private val server: StubServer) {
    private val settings = HashMap<Int, Settings>()
    private val changeTokens = HashMap<String, Int>()
    private val logins = HashMap<Int, MutableList<LoginRecord>>()
    private var nextLogId = 1

    private val accounts get() = server.accounts
    private fun of(c: Call) = settings.getOrPut(c.me.id) { Settings() }

    /** Called by a login attempt on a known account: the login log's entry. */
    fun recordLogin(userId: Int, deviceId: String, ok: Boolean) {
        logins.getOrPut(userId) { ArrayList() } += LoginRecord(nextLogId++, deviceId, ok, System.currentTimeMillis())
    }

    fun register(routes: MutableMap<String, Route>) {
        routes.user("POST user/change_password") { c ->
            if (accounts.hash(c.me.salt, c.need("old_password")) != c.me.passwordHash) throw ApiError(200001, "原密码错误")
            val password = c.need("new_password")
            if (password.length !in 6..64) throw ApiError(200017, "密码长度需为6-64位")
            c.me.passwordHash = accounts.hash(c.me.salt, password)
            null
        }
        routes.user("GET user/sessions/list") { c ->
            accounts.tokens.values.filter { it.userId == c.me.id }.map { t ->
                obj(
                    "token" to t.value, "device_id" to t.deviceId, "device_model" to null, "platform" to "android", "city" to null,
                    "ua_hash" to null, "iat_ms" to t.issuedAt, "last_seen_ms" to t.lastSeen, "last_hb_ms" to null,
                    "revoked" to false, "is_current" to (t.value == c.token),
                )
            }
        }
        routes.user("POST user/sessions/revoke") { c ->
            val token = accounts.tokens[c.need("token")]?.takeIf { it.userId == c.me.id } ?: throw ApiError(100004, "会话不存在")
            accounts.revoke(token.value, 4004, "revoked by owner")
            null
        }
        routes.user("POST user/sessions/revoke_others") { c ->
            accounts.tokens.values.filter { it.userId == c.me.id && it.value != c.token }.forEach { accounts.revoke(it.value, 4004, "revoked by owner") }
            null
        }
        routes.user("GET user/devices") { c ->
            val current = accounts.tokens[c.token]?.deviceId
            val items = c.me.devices.map { d ->
                val seen = logins[c.me.id].orEmpty().filter { it.deviceId == d && it.ok }
                obj(
                    "device_key" to d, "device_id" to d, "platform" to "android", "device_model" to null, "ua_hash" to null, "city" to null,
                    "first_seen_at" to seen.firstOrNull()?.at, "last_seen_at" to seen.lastOrNull()?.at, "is_current" to (d == current),
                    "login_count" to seen.size,
                )
            }
            offsetPage(c, items)
        }
        routes.user("GET user/auth_logs") { c ->
            val result = c.query("result")?.toBooleanStrictOrNull()
            val items = logins[c.me.id].orEmpty().reversed().filter { result == null || it.ok == result }.map { r ->
                obj(
                    "id" to r.id, "result" to r.ok, "is_new_device" to false, "device_id" to r.deviceId, "device_model" to null,
                    "platform" to "android", "ua" to null, "city" to null, "created_at" to r.at, "token_hint" to null,
                    "fail_reason_text" to if (r.ok) null else "密码错误",
                )
            }
            offsetPage(c, items)
        }
        routes.user("GET security/trusted_devices") { c ->
            obj("items" to of(c).trusted.map { (key, at) -> obj("device_key" to key, "device_model" to null, "platform" to "android", "city" to null, "trusted_at" to at) })
        }
        routes.user("POST security/trusted_devices/add") { c ->
            val key = c.need("device_key")
            if (key !in c.me.devices) throw ApiError(100004, "设备不存在")
            of(c).trusted[key] = System.currentTimeMillis()
            null
        }
        routes.user("DELETE security/trusted_devices") { c -> of(c).trusted.clear(); null }
        routes.user("DELETE security/trusted_devices/*") { c ->
            of(c).trusted.remove(c.lastSegment) ?: throw ApiError(100004, "设备不存在")
            null
        }
        routes.user("GET user/privacy_get") { c -> privacy(of(c)) }
        routes.user("POST user/privacy_set") { c ->
            val s = of(c)
            c.int("find_me_method")?.let { if (it !in 0..3) throw ApiError(100001, "参数错误"); s.findMeMethod = it }
            c.int("allow_group_invite_from_friends")?.let { if (it !in 0..2) throw ApiError(100001, "参数错误"); s.groupInvite = it }
            c.bool("allow_multi_device_online")?.let { s.multiDevice = it }
            c.msg = "隐私设置已保存"
            null
        }
        routes.user("GET auth/teen_mode") { c -> obj("teen_mode" to of(c).teenMode) }
        routes.user("POST auth/teen_mode") { c ->
            val enable = c.bool("enable") ?: throw ApiError(100001, "缺少参数 enable")
            if (!enable && !accounts.sms.verify(c.me.phone, "teen", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
            of(c).teenMode = enable
            c.msg = if (enable) "青少年模式已开启" else "青少年模式已关闭"
            obj("teen_mode" to enable)
        }
        routes.user("POST auth/sms/send_to_bound") { c ->
            if (c.me.phone.isBlank()) throw ApiError(200019, "未绑定手机号")
            if (!accounts.captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
            accounts.sms.send(c.me.countryCode, c.me.phone, c.need("scene"))
            obj("ok" to true, "country_code" to c.me.countryCode, "phone" to accounts.maskPhone(c.me.phone), "expires_in" to Sms.TTL_SECONDS)
        }
        routes.user("POST auth/bind_phone") { c ->
            val phone = accounts.validPhone(c.need("phone"))
            if (accounts.userByPhone(phone) != null) throw ApiError(200018, "该手机号已被绑定")
            if (!accounts.sms.verify(phone, "bind", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
            c.me.phone = phone
            phoneChanged(c)
        }
        routes.user("POST auth/change_phone/step1") { c ->
            if (!accounts.sms.verify(c.me.phone, "change", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
            val token = "cp" + randomHex(12)
            changeTokens[token] = c.me.id
            obj("change_token" to token, "expires_in" to 600)
        }
        routes.user("POST auth/change_phone/step2") { c ->
            if (changeTokens[c.need("change_token")] != c.me.id) throw ApiError(100001, "请先验证原手机号")
            val phone = accounts.validPhone(c.need("new_phone"))
            if (accounts.userByPhone(phone) != null) throw ApiError(200018, "该手机号已被绑定")
            if (!accounts.sms.verify(phone, "bind", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
            changeTokens.remove(c.need("change_token"))
            c.me.phone = phone
            phoneChanged(c)
        }
        routes.user("POST user/deactivate") { c ->
            val code = c.str("code")
            val verified = if (code != null) accounts.sms.verify(c.me.phone, "security", code)
            else accounts.hash(c.me.salt, c.str("password").orEmpty()) == c.me.passwordHash
            if (!verified) throw ApiError(200014, if (code != null) "验证码错误或已过期" else "密码错误")
            accounts.deactivate(c.me)
            obj("ok" to true, "msg" to "账户已注销")
        }
    }

    /** The account's devices hear of the bound number (108), as the app's timeline handler reads it; the answer says it too. */
    private fun phoneChanged(c: Call): Any {
        val data = obj("is_bound" to true, "country_code" to c.me.countryCode, "phone" to c.me.phone)
        server.chat.publish(c.me.id, 108, data)
        return obj("ok" to true, "country_code" to c.me.countryCode, "phone" to c.me.phone)
    }

    private fun privacy(s: Settings) = obj(
        "find_me_method" to s.findMeMethod, "allow_group_invite_from_friends" to s.groupInvite, "allow_multi_device_online" to s.multiDevice,
    )

    private fun offsetPage(c: Call, items: List<Any>): Any {
        val limit = (c.queryInt("limit") ?: 10).coerceIn(1, 50)
        val offset = (c.queryInt("offset") ?: 0).coerceAtLeast(0)
        val page = items.drop(offset).take(limit)
        val more = offset + page.size < items.size
        return obj("items" to page, "has_more" to more, "next_cursor" to if (more) offset + page.size else null)
    }
}
