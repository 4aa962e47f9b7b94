/*
 * Turns the codec's decode method into a plain function value, so callers can pass decoding along
 * as a String-to-payload lambda.
 */
package com.example.ppim

import com.example.ppim.domain.navigation.ChallengeNavigationPayload
import com.example.ppim.domain.navigation.ChallengeNavigationPayloadCodec

internal fun decodeChallengePayload(
    codec: ChallengeNavigationPayloadCodec
): (String) -> ChallengeNavigationPayload? {
    return codec::decode
}
