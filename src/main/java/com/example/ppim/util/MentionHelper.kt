package com.example.ppim.util

object MentionHelper {
    // 匹配规则：
    // 1. (?:(?<=\s)|^)@     -> @前面必须是空格或是文本开始 (避免匹配邮箱)
    // 2. ([^@\[\]]+?)       -> 捕获组1：昵称内容 (非贪婪匹配，排除 @ [ ])
    // 3. \[(\d+|all)\]      -> ID部分：方括号内为纯数字 或者 "all"
    // 4. (?=\s|$)           -> @[...]后面必须是空格或文本结束
    private val pattern = Regex("""(?:(?<=\s)|^)@([^@\[\]]+?)\[(\d+|all)\](?=\s|$)""")

    /**
     * 清洗显示用的文本，将 @昵称[ID] 变成 @昵称
     */
    fun cleanText(text: String): String {
        // For example, "hi @Tom[12] ok" becomes "hi @Tom ok". A mention glued to other text stays
        // unchanged.
        return text.replace(pattern) { matchResult ->
            "@${matchResult.groupValues[1]}"
        }
    }
}
