/*
 * Validates and holds the data needed to open a verification challenge screen. createOrNull is the
 * only checked entry point and returns null on any rule break, so callers never get a partly valid
 * payload. stateKey builds a per-request key under which the payload can be stored.
 */
package com.example.ppim.domain.navigation

data class ChallengeNavigationPayload(
    val challengeId: String,
    val verifyMethods: List<String>,
    val phoneHint: String?,
    val securityQuestions: List<ChallengeQuestionPayload>
) {
    companion object {
        /**
         * Both the allowed verify methods and, through its size of two, the most methods a payload
         * may list.
         */
        private val supportedMethods = setOf("sms", "security_question")

        fun createOrNull(
            challengeId: String?,
            verifyMethods: List<String>?,
            phoneHint: String?,
            securityQuestions: List<ChallengeQuestionPayload>?
        ): ChallengeNavigationPayload? {
            if (!NavigationRequestValidator.isValidRequestId(challengeId)) {
                return null
            }

            val methods = verifyMethods ?: return null
            // Rejects an empty list, more than two entries, or repeats: ["sms","sms"] gives a set
            // of size 1 against a list of size 2.
            if (methods.isEmpty() || methods.size > supportedMethods.size || methods.toSet().size != methods.size) {
                return null
            }
            if (methods.any { it !in supportedMethods }) {
                return null
            }

            val clearPhoneHint = phoneHint?.takeIf { it.isNotBlank() }
            // An SMS method and a non-blank phone hint must come together: ["security_question"]
            // with hint "12" fails, as does ["sms"] with hint " ".
            if (("sms" in methods) != (clearPhoneHint != null)) {
                return null
            }

            val questions = securityQuestions ?: return null
            // The question list must be non-null even when empty, and it is non-empty exactly when
            // security questions are offered.
            if (("security_question" in methods) != questions.isNotEmpty()) {
                return null
            }
            // Up to three questions, each with a distinct sortOrder.
            if (questions.size > 3 || questions.map { it.sortOrder }.toSet().size != questions.size) {
                return null
            }
            // Lengths are checked with codePointLength; a null hint counts as 0.
            if (questions.any {
                    it.sortOrder !in 1..3 ||
                        it.question.isBlank() ||
                        it.question.codePointLength() > 100 ||
                        (it.hint?.codePointLength() ?: 0) > 50
                }
            ) {
                return null
            }

            return ChallengeNavigationPayload(
                challengeId = challengeId!!,
                verifyMethods = methods.toList(),
                phoneHint = clearPhoneHint,
                securityQuestions = questions.toList()
            )
        }

        fun stateKey(requestId: String): String = "challenge_navigation_payload_$requestId"
    }
}
