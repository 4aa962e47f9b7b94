/*
 * Adapts the codec to a plain String-to-payload function type; a null result is passed straight
 * through from codec.decode.
 */
package com.example.ppim

import com.example.ppim.domain.navigation.InConvSearchNavigationPayload
import com.example.ppim.domain.navigation.InConvSearchNavigationPayloadCodec

private class InConvSearchPayloadDecoder(
    private val codec: InConvSearchNavigationPayloadCodec
) : (String) -> InConvSearchNavigationPayload? {
    override fun invoke(encoded: String): InConvSearchNavigationPayload? {
        return codec.decode(encoded)
    }
}
