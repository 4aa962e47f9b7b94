/*
 * Turns challenge payloads into JSON and back using navigationGson. Decoding parses into the
 * all-nullable Wire types, turns missing or malformed parts into null, and then passes the result
 * through ChallengeNavigationPayload.createOrNull. A decoded payload therefore meets the same
 * rules as one built directly.
 */
package com.example.ppim.domain.navigation

object ChallengeNavigationPayloadCodec {
    fun encode(payload: ChallengeNavigationPayload): String = navigationGson.toJson(payload)

    fun decode(value: String?): ChallengeNavigationPayload? {
        // A null input or JSON that fails to parse yields null instead of throwing.
        val wire = value?.let {
            runCatching { navigationGson.fromJson(it, Wire::class.java) }.getOrNull()
        } ?: return null

        // The inline map lets this return exit decode, so a null list entry or a missing list
        // rejects the whole payload.
        val questions = wire.securityQuestions?.map { item ->
            item ?: return null
        }?.let { wireQuestions ->
            buildList<ChallengeQuestionPayload>(wireQuestions.size) {
                for (item in wireQuestions) {
                    add(
                        ChallengeQuestionPayload(
                            sortOrder = item.sortOrder ?: return null,
                            question = item.question ?: return null,
                            hint = item.hint
                        )
                    )
                }
            }
        } ?: return null

        // Field-level rules are left to createOrNull, so a bad challengeId or method list still
        // yields null.
        return ChallengeNavigationPayload.createOrNull(
            challengeId = wire.challengeId,
            verifyMethods = wire.verifyMethods,
            phoneHint = wire.phoneHint,
            securityQuestions = questions
        )
    }

    /**
     * Every field is nullable because the parsed JSON may omit any of them.
     */
    private data class Wire(
        val challengeId: String? = null,
        val verifyMethods: List<String>? = null,
        val phoneHint: String? = null,
        val securityQuestions: List<QuestionWire?>? = null
    )

    private data class QuestionWire(
        val sortOrder: Int? = null,
        val question: String? = null,
        val hint: String? = null
    )
}
