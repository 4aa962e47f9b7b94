package com.example.ppim.ui.components

/** 媒体类型 */
enum class PPMediaType { IMAGE, VIDEO }
