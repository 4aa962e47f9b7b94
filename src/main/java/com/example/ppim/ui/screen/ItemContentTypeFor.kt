package com.example.ppim.ui.screen

// Items share a single content type; the element is still read for the index check.
private fun itemContentTypeFor(items: List<com.example.ppim.data.local.entity.MessageEntity>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
