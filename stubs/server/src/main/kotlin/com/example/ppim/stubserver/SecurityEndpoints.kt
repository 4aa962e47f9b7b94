// Stand-in for the app's backend (see StubServer.kt): the account's security questions and what rests on
// them. An account sets up to three questions (with its password); a login challenge then offers them
// beside the SMS code, and a forgotten password can be reset by answering one (after an image captcha).
// Removing all trusted devices (Security.kt) also makes the next login on them pass the challenge again.
package com.example.ppim.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest

internal class SecurityEndpoints(private val server: StubServer) {
    private class Question(val sortOrder: Int, val question: String, val hint: String?, val answerHash: String)

    private val questions = HashMap<Int, List<Question>>()
    private val accounts get() = server.accounts

    fun register(routes: MutableMap<String, Route>) {
        routes.user("GET security/questions") { c -> status(c.me.id) }
        routes.user("POST security/questions/setup") { c ->
            checkPassword(c.me, c.str("password"))
            val items = c.body.getAsJsonArray("questions") ?: JsonArray()
            if (items.size() !in 1..3) throw ApiError(100001, "请设置1-3个密保问题")
            questions[c.me.id] = items.mapIndexed { i, e ->
                val q = e.asJsonObject
                val text = q.str("question")?.trim().orEmpty()
                val answer = q.str("answer")?.trim().orEmpty()
                if (text.isEmpty() || answer.isEmpty()) throw ApiError(100001, "问题和答案不能为空")
                Question(i + 1, text, q.str("hint"), answerHash(answer))
            }
            null
        }
        routes.user("POST security/questions/delete") { c -> checkPassword(c.me, c.str("password")); questions.remove(c.me.id); null }
        // Removing all trusted devices also makes the next login on each of them pass the challenge again.
        val clearTrusted = routes.getValue("DELETE security/trusted_devices").handler
        routes.user("DELETE security/trusted_devices") { c -> c.me.devices.clear(); clearTrusted(c) }
        routes.public("POST security/forgot_password/questions") { c ->
            if (!accounts.captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
            val user = userNamed(c.need("username"))
            if (questions[user.id].isNullOrEmpty()) throw ApiError(200022, "该账号未设置密保问题")
            status(user.id)
        }
        routes.public("POST security/forgot_password/verify") { c ->
            if (!accounts.captchas.check(c.str("captcha_key"), c.str("captcha_code"))) throw ApiError(200005, "图形验证码错误")
            val user = userNamed(c.need("username"))
            checkAnswer(user.id, c.int("sort_order"), c.str("answer"))
            val password = c.need("new_password")
            if (password.length !in 6..64) throw ApiError(200017, "密码长度需为6-64位")
            user.salt = randomHex(8)
            user.passwordHash = passwordHash(user.salt, password)
            null
        }
        // The challenge of a new-device login also offers the account's questions.
        val login = routes.getValue("POST auth/login").handler
        routes.public("POST auth/login") { c ->
            val answer = login(c)
            val userId = (answer as? JsonObject)?.str("challenge_id")?.let { accounts.challenges[it]?.userId }
            val own = userId?.let { questions[it] }
            if (!own.isNullOrEmpty()) {
                answer.add("verify_methods", json(listOf("sms", "security_question")))
                answer.add("security_questions", json(own.map(::brief)))
            }
            answer
        }
        val verify = routes.getValue("POST security/challenge/verify").handler
        routes.public("POST security/challenge/verify") { c ->
            if (c.str("method") != "security_question") return@public verify(c)
            val id = c.need("challenge_id")
            val challenge = accounts.challenges[id]?.takeIf { it.expiresAt > System.currentTimeMillis() }
                ?: throw ApiError(100001, "验证已过期，请重新登录")
            if (challenge.deviceId != c.deviceId) throw ApiError(100001, "请在发起登录的设备上验证")
            val answer = c.body.getAsJsonObject("answer") ?: throw ApiError(100001, "缺少参数 answer")
            checkAnswer(challenge.userId, answer.get("sort_order")?.asInt, answer.str("answer"))
            accounts.challenges.remove(id)
            val user = accounts.find(challenge.userId)!!
            if (c.bool("trust_device") != false) user.devices += c.deviceId
            accounts.loggedIn(user, c.deviceId)
        }
    }

    private fun status(userId: Int): Any {
        val own = questions[userId].orEmpty()
        return obj("count" to own.size, "questions" to own.map(::brief))
    }

    private fun brief(q: Question) = obj("sort_order" to q.sortOrder, "question" to q.question, "hint" to q.hint)

    private fun checkAnswer(userId: Int, sortOrder: Int?, answer: String?) {
        val q = questions[userId]?.firstOrNull { it.sortOrder == sortOrder } ?: throw ApiError(100001, "密保问题不存在")
        if (answerHash(answer?.trim().orEmpty()) != q.answerHash) throw ApiError(200023, "密保答案错误")
    }

    private fun checkPassword(user: User, password: String?) {
        if (password == null || passwordHash(user.salt, password) != user.passwordHash) throw ApiError(200001, "密码错误")
    }

    private fun userNamed(name: String): User = accounts.users.values.firstOrNull { it.username.equals(name, true) } ?: throw ApiError(200019, "账号不存在")

    private fun answerHash(answer: String): String = sha256(answer.lowercase())

    /** As Accounts keeps passwords. */
    private fun passwordHash(salt: String, password: String) = sha256("$salt:$password")

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
