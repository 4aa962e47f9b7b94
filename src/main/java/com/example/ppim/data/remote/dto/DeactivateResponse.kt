package com.example.ppim.data.remote.dto

// ============================================================================
// 注销账户 DTO
// ============================================================================

data class DeactivateResponse(val ok: Boolean, val msg: String)
