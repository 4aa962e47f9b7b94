// Stand-in for the app's backend (see StubServer.kt): accounts. Image captchas, SMS codes (printed to the log,
// which stands for the SMS gateway), registration, password and SMS login, the new-device login challenge,
// tokens (a login on another device takes the account over: the older token is revoked and its sockets
// closed with 4004), the own profile, the share code and push device tokens.
package com.example.ppim.stubserver

import java.security.MessageDigest
import java.util.UUID

internal class User(
    val id: Int,
    val username: String,
    var nickname: String,
    var countryCode: String,
    var phone: String,
    var salt: String,
    var passwordHash: String,
    var shareCode: String,
) {
    var avatarKey: String? = null
    var sex: Int? = null
    var description: String? = null
    var birthday: String? = null
    /** Devices this account logged in on; a login from any other asks for the challenge first. */
    val devices = HashSet<String>()
}

internal class Token(val value: String, val userId: Int, val deviceId: String) {
    val issuedAt = System.currentTimeMillis()
    /** When a call last came with it. */
    var lastSeen = issuedAt
}

private class Registration(
    val token: String,
    val username: String,
    val nickname: String,
    val countryCode: String,
    val phone: String,
    val password: String,
    val deviceId: String,
    val expiresAt: Long,
) {
    var completed = false
}

internal class Challenge(val id: String, val userId: Int, val deviceId: String, val expiresAt: Long)

private class DeviceToken(val userId: Int, val platform: Int, val deviceId: String, val appVersion: String?, val callPush: Boolean)

internal class Captchas {
    private class Entry(val answer: String, val expiresAt: Long)

    private val entries = HashMap<String, Entry>()
    var lastKey: String? = null
        private set

    fun create(): Pair<String, String> {
        val key = "c" + randomHex(12)
        lastKey = key
        val answer = randomDigits(4)
        entries[key] = Entry(answer, System.currentTimeMillis() + TTL_MS)
        log("captcha $key: $answer")
        return key to CaptchaImage.dataUri(answer)
    }

    fun answer(key: String): String? = entries[key]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.answer

    /** Each captcha answers one check, right or wrong. */
    fun check(key: String?, code: String?): Boolean {
        val entry = key?.let(entries::remove) ?: return false
        return entry.expiresAt > System.currentTimeMillis() && entry.answer == code?.trim()
    }

    private companion object {
        const val TTL_MS = 5 * 60_000L
    }
}

internal class Sms {
    private class Code(val code: String, val sentAt: Long) {
        var attempts = 0
    }

    private val codes = HashMap<String, Code>()
    private val lastByPhone = HashMap<String, String>()

    fun last(phone: String): String? = lastByPhone[phone]

    /** "Sends" a fresh code for [scene] to the phone: the log stands for the SMS gateway. */
    fun send(countryCode: String, phone: String, scene: String) {
        val now = System.currentTimeMillis()
        val previous = codes["$scene|$phone"]
        if (previous != null && now - previous.sentAt < RESEND_MS) throw ApiError(200006, "验证码发送过于频繁，请稍后再试")
        val code = randomDigits(6)
        codes["$scene|$phone"] = Code(code, now)
        lastByPhone[phone] = code
        log("SMS to $countryCode $phone ($scene): $code")
    }

    /** True once for the right code within its time; five wrong tries use it up. */
    fun verify(phone: String, scene: String, code: String?): Boolean {
        val entry = codes["$scene|$phone"] ?: return false
        if (System.currentTimeMillis() - entry.sentAt > TTL_MS || ++entry.attempts > 5) {
            codes.remove("$scene|$phone")
            return false
        }
        if (entry.code != code?.trim()) return false
        codes.remove("$scene|$phone")
        return true
    }

    companion object {
        const val TTL_SECONDS = 300
        private const val TTL_MS = TTL_SECONDS * 1000L
        private const val RESEND_MS = 60_000L
    }
}

internal class Accounts(private val server: StubServer) {
    val captchas = Captchas()
    val sms = Sms()
    internal val users = LinkedHashMap<Int, User>()
    internal val tokens = HashMap<String, Token>()
    /** Tokens revoked by a login elsewhere, answered with 101003 instead of 101002. */
    private val takenOver = HashSet<String>()
    private val registrations = HashMap<String, Registration>()
    internal val challenges = HashMap<String, Challenge>()
    private val failedLogins = HashMap<String, Int>()
    private val deviceTokens = HashMap<String, DeviceToken>()

    fun pushRecipients(): Set<Int> = deviceTokens.values.map { it.userId }.toSet()

    fun pushTokens(userId: Int): List<String> = deviceTokens.filterValues { it.userId == userId }.keys.toList()
    /** Friendships (both directions); the friendship endpoints fill it. */
    val friends = HashMap<Int, MutableSet<Int>>()
    private var nextUserId = 10001

    fun find(id: Int): User? = users[id]

    fun all(): Collection<User> = users.values

    fun friendsOf(id: Int): Set<Int> = friends[id].orEmpty()

    fun register(routes: MutableMap<String, Route>) {
        routes.public("GET captcha/image") {
            val (key, image) = captchas.create()
            obj("captcha_key" to key, "image" to image)
        }
        routes.public("POST captcha/sms/send", ::sendSms)
        routes.public("GET auth/login/check") { c ->
            obj("need_captcha" to needsCaptcha(c.query("username").orEmpty()))
        }
        routes.public("POST auth/login", ::login)
        routes.public("POST auth/login/sms", ::loginWithSms)
        routes.public("POST auth/register/verify", ::verifyRegister)
        routes.public("POST auth/register/captcha") { c ->
            pendingRegistration(c.need("register_token"))
            if (!captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
            null
        }
        routes.public("POST auth/register/real_name") { c ->
            pendingRegistration(c.need("register_token"))
            if (c.need("real_name").length !in 2..30) throw ApiError(200020, "姓名格式不正确")
            if (!validIdCard(c.need("id_card"))) throw ApiError(200021, "身份证号格式不正确")
            null
        }
        routes.public("POST auth/register/complete", ::completeRegister)
        routes.public("POST auth/register/cancel") { c -> registrations.remove(c.need("register_token")); null }
        routes.public("POST auth/reset_password", ::resetPassword)
        routes.public("POST security/challenge/sms", ::challengeSms)
        routes.public("POST security/challenge/verify", ::challengeVerify)
        routes.user("POST auth/ws-ticket") { c -> obj("ticket" to server.sockets.issueTicket(c)) }
        routes.user("POST user/logout") { c ->
            revoke(c.token!!, 1000, "logout")
            null
        }
        routes.user("GET auth/bindings") { c ->
            obj(
                "phone" to obj("is_bound" to c.me.phone.isNotBlank(), "country_code" to c.me.countryCode, "phone" to c.me.phone),
                "email" to obj("is_bound" to false),
                "third_party" to obj("wechat" to false, "apple" to false, "google" to false),
            )
        }
        routes.user("GET user/me") { c -> profile(c.me) }
        routes.user("GET user/my_qrcode") { c ->
            obj(
                "share_code" to c.me.shareCode, "qr_url" to qrUrl(c.me.shareCode),
                "nickname" to c.me.nickname, "avatar_storage_key" to c.me.avatarKey,
            )
        }
        routes.user("POST user/refresh_share_code") { c ->
            c.me.shareCode = newShareCode()
            obj("share_code" to c.me.shareCode, "qr_url" to qrUrl(c.me.shareCode))
        }
        routes.user("POST devices/token") { c ->
            val id = c.need("registration_id")
            deviceTokens[id] = DeviceToken(
                c.me.id, c.int("platform") ?: 0, c.str("device_id") ?: c.deviceId, c.str("app_version"),
                c.bool("call_push_capable") ?: false,
            )
            null
        }
        routes.user("POST devices/token/delete") { c ->
            val id = c.need("registration_id")
            if (deviceTokens[id]?.userId == c.me.id) deviceTokens.remove(id)
            null
        }
    }

    /** The user of the call's bearer token: 101002 when there is none or it was revoked, 101003 when taken over. */
    fun authenticate(call: Call): User {
        val value = call.token?.takeIf { it.isNotBlank() } ?: throw ApiError(101002, "请先登录")
        if (value in takenOver) throw ApiError(101003, "账号已在其他设备登录，请重新登录")
        val token = tokens[value] ?: throw ApiError(101002, "登录已失效，请重新登录")
        token.lastSeen = System.currentTimeMillis()
        return users[token.userId] ?: throw ApiError(101002, "登录已失效，请重新登录")
    }

    fun tokenUser(value: String): Int? = tokens[value]?.userId

    /** Deactivation: the account's tokens are revoked, and it leaves the accounts and its friends' lists. */
    fun deactivate(user: User) {
        tokens.values.filter { it.userId == user.id }.forEach { revoke(it.value, 4004, "deactivated") }
        users.remove(user.id)
        friends.remove(user.id)?.forEach { friends[it]?.remove(user.id) }
    }

    fun profile(user: User) = obj(
        "id" to user.id, "username" to user.username, "nickname" to user.nickname,
        "avatar_storage_key" to user.avatarKey, "phone" to user.phone, "sex" to user.sex,
        "description" to user.description, "birthday" to user.birthday,
        "recent_dynamic_posts" to server.posts.recent(user.id, user.id), "dynamic_post_enabled" to true,
    )

    private fun sendSms(c: Call): Any {
        val phone = validPhone(c.need("phone"))
        val scene = c.need("scene")
        if (!captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
        val registered = userByPhone(phone) != null
        if (scene == "register" && registered) throw ApiError(200018, "该手机号已注册")
        if ((scene == "login" || scene == "reset") && !registered) throw ApiError(200019, "该手机号未注册")
        sms.send(c.str("country_code") ?: DEFAULT_COUNTRY, phone, scene)
        return obj("ok" to true, "expires_in" to Sms.TTL_SECONDS)
    }

    private fun needsCaptcha(username: String) = (failedLogins[username.lowercase()] ?: 0) >= CAPTCHA_AFTER_FAILURES

    private fun login(c: Call): Any {
        val name = c.need("username")
        val failures = name.lowercase()
        if (needsCaptcha(name) && !captchas.check(c.str("captcha_key"), c.str("captcha_code"))) {
            throw ApiError(200005, "图形验证码错误")
        }
        val user = users.values.firstOrNull { it.username.equals(name, true) } ?: userByPhone(name)
        if (user == null || hash(user.salt, c.need("password")) != user.passwordHash) {
            failedLogins[failures] = (failedLogins[failures] ?: 0) + 1
            user?.let { server.security.recordLogin(it.id, c.deviceId, false) }
            throw ApiError(200001, "账号或密码错误")
        }
        failedLogins.remove(failures)
        if (c.deviceId !in user.devices) {
            // The app takes a challenge id only in a UUID's form (NavigationRequestValidator.isValidRequestId).
            val challenge = Challenge(UUID.randomUUID().toString(), user.id, c.deviceId, System.currentTimeMillis() + CHALLENGE_TTL_MS)
            challenges[challenge.id] = challenge
            return obj(
                "status" to "need_verification", "challenge_id" to challenge.id, "verify_methods" to listOf("sms"),
                "phone_hint" to maskPhone(user.phone), "security_questions" to emptyList<Any>(),
            )
        }
        return loggedIn(user, c.deviceId)
    }

    private fun loginWithSms(c: Call): Any {
        val phone = validPhone(c.need("phone"))
        val user = userByPhone(phone) ?: throw ApiError(200019, "该手机号未注册")
        if (!sms.verify(phone, "login", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
        user.devices += c.deviceId
        return loggedIn(user, c.deviceId)
    }

    private fun verifyRegister(c: Call): Any {
        val username = c.need("username")
        if (!Regex("[A-Za-z0-9]{6,32}").matches(username)) throw registerError(200010, "账号仅支持6-32位字母和数字", "username")
        if (users.values.any { it.username.equals(username, true) }) throw registerError(200015, "该账号已被使用", "username")
        val nickname = c.str("nickname")?.trim().orEmpty()
        if (nickname.length !in 1..32) throw registerError(200016, "昵称需为1-32个字符", "nickname")
        val password = c.need("password")
        if (password.length !in 6..64) throw registerError(200017, "密码长度需为6-64位", "password")
        val phone = validPhone(c.need("phone"))
        if (userByPhone(phone) != null) throw registerError(200018, "该手机号已注册", "phone")
        if (!sms.verify(phone, "register", c.str("auth_code"))) throw registerError(200014, "验证码错误或已过期", "auth_code")
        val registration = Registration(
            "r" + randomHex(16), username, nickname, c.str("country_code") ?: DEFAULT_COUNTRY, phone, password,
            c.deviceId, System.currentTimeMillis() + REGISTRATION_TTL_SECONDS * 1000L,
        )
        registrations[registration.token] = registration
        return obj(
            "register_token" to registration.token, "expires_in" to REGISTRATION_TTL_SECONDS,
            "requirements" to obj("captcha" to false, "real_name" to false),
        )
    }

    private fun completeRegister(c: Call): Any {
        val registration = registrations[c.need("register_token")]
        if (registration?.completed == true) throw ApiError(200013, "注册已完成，请登录")
        val r = pendingRegistration(c.need("register_token"))
        if (users.values.any { it.username.equals(r.username, true) }) throw ApiError(200003, "该账号已被使用")
        if (userByPhone(r.phone) != null) throw ApiError(200003, "该手机号已注册")
        val salt = randomHex(8)
        val user = User(nextUserId++, r.username, r.nickname, r.countryCode, r.phone, salt, hash(salt, r.password), newShareCode())
        users[user.id] = user
        r.completed = true
        user.devices += r.deviceId
        log("registered user ${user.id} ${user.username} (${user.countryCode} ${user.phone})")
        return loggedIn(user, c.deviceId)
    }

    private fun pendingRegistration(token: String): Registration {
        val r = registrations[token]
        if (r == null || r.completed || r.expiresAt < System.currentTimeMillis()) {
            throw ApiError(101003, "注册会话已失效，请重新注册")
        }
        return r
    }

    private fun resetPassword(c: Call): Any {
        val phone = validPhone(c.need("phone"))
        val user = userByPhone(phone) ?: throw ApiError(200019, "该手机号未注册")
        val password = c.need("new_password")
        if (password.length !in 6..64) throw ApiError(200017, "密码长度需为6-64位")
        if (!sms.verify(phone, "reset", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
        user.salt = randomHex(8)
        user.passwordHash = hash(user.salt, password)
        tokens.values.filter { it.userId == user.id }.forEach { revoke(it.value, 1000, "password reset") }
        return obj("ok" to true)
    }

    private fun challengeSms(c: Call): Any {
        val challenge = activeChallenge(c.need("challenge_id"))
        if (!captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
        val user = users.getValue(challenge.userId)
        sms.send(user.countryCode, user.phone, "challenge")
        return obj("phone" to maskPhone(user.phone), "expires_in" to Sms.TTL_SECONDS)
    }

    private fun challengeVerify(c: Call): Any {
        val challenge = activeChallenge(c.need("challenge_id"))
        if (challenge.deviceId != c.deviceId) throw ApiError(100001, "请在发起登录的设备上验证")
        val user = users.getValue(challenge.userId)
        when (c.need("method")) {
            "sms" -> if (!sms.verify(user.phone, "challenge", c.str("sms_code"))) throw ApiError(200014, "验证码错误或已过期")
            else -> throw ApiError(100001, "不支持的验证方式")
        }
        challenges.remove(challenge.id)
        if (c.bool("trust_device") != false) user.devices += c.deviceId
        return loggedIn(user, c.deviceId)
    }

    private fun activeChallenge(id: String): Challenge =
        challenges[id]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: throw ApiError(100001, "验证已过期，请重新登录")

    /** Issues a token for [deviceId]; the account's tokens on other devices are taken over, its older one here replaced. */
    internal fun loggedIn(user: User, deviceId: String): Any {
        tokens.values.filter { it.userId == user.id }.forEach { old ->
            if (old.deviceId == deviceId) {
                revoke(old.value, 1000, "replaced")
            } else {
                takenOver += old.value
                revoke(old.value, 4004, "taken over")
                log("user ${user.id}: login on $deviceId took over ${old.deviceId}")
            }
        }
        val token = Token("t" + randomHex(24), user.id, deviceId)
        server.security.recordLogin(user.id, deviceId, true)
        tokens[token.value] = token
        return obj(
            "status" to "success", "access_token" to token.value, "id" to user.id, "username" to user.username,
            "nickname" to user.nickname, "avatar_storage_key" to user.avatarKey, "dynamic_post_enabled" to true,
            "need_captcha" to false, "verify_methods" to emptyList<Any>(), "security_questions" to emptyList<Any>(),
        )
    }

    fun revoke(value: String, closeCode: Int, reason: String) {
        tokens.remove(value)
        server.sockets.closeToken(value, closeCode, reason)
    }

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone }

    fun validPhone(phone: String): String {
        val digits = phone.trim()
        if (!Regex("\\d{5,20}").matches(digits)) throw registerError(200008, "手机号格式不正确", "phone")
        return digits
    }

    private fun registerError(code: Int, msg: String, field: String) = ApiError(code, msg).also { it.field = field }

    private fun newShareCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..8).map { letters[randomInt(letters.length)] }.joinToString("")
    }

    private fun qrUrl(shareCode: String) = "ppim://user?share_code=$shareCode"

    fun maskPhone(phone: String) =
        if (phone.length < 7) phone else phone.take(3) + "*".repeat(phone.length - 7) + phone.takeLast(4)

    fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    /** 18 characters, the last one the ISO 7064 MOD 11-2 check of the first 17 digits. */
    private fun validIdCard(id: String): Boolean {
        val s = id.trim().uppercase()
        if (!Regex("\\d{17}[\\dX]").matches(s)) return false
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = (0 until 17).sumOf { (s[it] - '0') * weights[it] }
        return "10X98765432"[sum % 11] == s[17]
    }

    private companion object {
        const val DEFAULT_COUNTRY = "+86"
        const val CAPTCHA_AFTER_FAILURES = 3
        const val CHALLENGE_TTL_MS = 10 * 60_000L
        const val REGISTRATION_TTL_SECONDS = 1800
    }
}
