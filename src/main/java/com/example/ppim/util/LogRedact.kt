/*
 * Shortens or masks values before they go into logs. body replaces the value of each listed JSON
 * key with "***" and then truncates the result through preview. The other helpers mask a single
 * phone, token or storage-key string.
 */
package com.example.ppim.util

object LogRedact {
    private val SENSITIVE_KEYS = listOf(
        "password",
        "old_password",
        "new_password",
        "confirm_password",
        "code",
        "sms_code",
        "auth_code",
        "invite_code",
        "captcha",
        "captcha_code",
        "verify_code",
        "phone",
        "new_phone",
        "token",
        "access_token",
        "refresh_token",
        "ticket",
        "sign",
        "security_answer",
        "answer"
    )

    /**
     * Each pattern needs the quoted key, so "code" does not match "sms_code". Only a double-quoted
     * value is replaced; e.g. {"Phone": "138"} becomes {"Phone": "***"}.
     */
    private val sensitiveRegexes: List<Regex> = SENSITIVE_KEYS.map { key ->
        Regex("(\"" + key + "\"\\s*:\\s*)\"[^\"]*\"", RegexOption.IGNORE_CASE)
    }

    /** First [max] chars for logs; adds ellipsis + total length when truncated. */
    fun preview(text: String?, max: Int = 200): String {
        if (text.isNullOrEmpty()) return ""
        if (text.length <= max) return text
        // E.g. 250 chars with max 200 give the first 200 plus "…(len=250)".
        return text.take(max) + "…(len=" + text.length + ")"
    }

    fun len(text: String?): String = "len=${text?.length ?: 0}"

    /** Phone for routine logs: first 3 and last 4 chars. */
    fun phone(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        if (raw.length < 7) return "***"
        // E.g. "13800001111" becomes "138****1111".
        return raw.take(3) + "****" + raw.takeLast(4)
    }

    /** Token: first 6 chars + length. */
    fun token(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        if (raw.length <= 6) return "***"
        return raw.take(6) + "…(len=" + raw.length + ")"
    }

    /** StorageKey may embed raw token as last path segment. */
    fun storageKey(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        // Without a slash the whole string is used; e.g. "a/abcdefghij" gives "abcdef…(len=10)".
        val tail = raw.substringAfterLast('/')
        return token(tail)
    }

    /** Redact sensitive JSON values, then preview. */
    fun body(raw: String?, max: Int = 500): String {
        if (raw.isNullOrEmpty()) return ""
        var redacted: String = raw
        for (re in sensitiveRegexes) {
            redacted = re.replace(redacted) { m ->
                m.groupValues[1] + "\"***\""
            }
        }
        return preview(redacted, max)
    }
}
