/*
 * Wraps the favorite endpoints of the API service and turns each response envelope into a
 * Resource. A call succeeds only when the response code is 0, and where a payload is expected it
 * must also be non-null. Otherwise the result is an Error that carries the server message, or a
 * fixed fallback text when that message is null. Any exception is logged and converted with
 * toResourceError, so callers get a Resource back rather than a thrown exception.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.FavoriteAddRequest
import com.example.ppim.data.remote.dto.FavoriteAddResponse
import com.example.ppim.data.remote.dto.FavoriteItem
import com.example.ppim.data.remote.dto.FavoriteListResponse
import com.example.ppim.data.remote.dto.FavoriteRemoveRequest
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository for favorite/collection operations.
 */
@Singleton
class FavoriteRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val accountManager: AccountManager
) {
    /**
     * The getter asks the factory again on every access, so each call uses whatever service the
     * factory resolves at that moment instead of one cached at construction.
     */
    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    suspend fun addFavorite(
        sourceType: Int,
        sourceId: String,
        sourceCreatedAt: Long
    ): Resource<FavoriteAddResponse> {
        return try {
            val response = api.addFavorite(FavoriteAddRequest(sourceType, sourceId, sourceCreatedAt))
            // A zero code with a null payload is still treated as an error, which lets Success
            // always carry non-null data.
            if (response.code == 0 && response.data != null) {
                Resource.Success(response.data, response.msg)
            } else {
                Resource.Error(response.msg ?: "收藏失败")
            }
        } catch (e: Exception) {
            L.e("FAV: addFavorite exception", e)
            // Exceptions are logged before conversion, so failures show up in the log even though
            // the caller only sees an Error.
            e.toResourceError()
        }
    }

    suspend fun getFavoriteList(
        category: String? = null,
        keyword: String? = null,
        beforeId: String? = null,
        limit: Int = 20
    ): Resource<FavoriteListResponse> {
        return try {
            // Blank filters are sent as null, so "  " for category or keyword means no filter.
            // beforeId is passed through unchanged, and limit defaults to 20.
            val response = api.getFavoriteList(
                category?.takeIf { it.isNotBlank() },
                keyword?.takeIf { it.isNotBlank() },
                beforeId,
                limit
            )
            if (response.code == 0 && response.data != null) {
                Resource.Success(response.data, response.msg)
            } else {
                Resource.Error(response.msg ?: "获取收藏列表失败")
            }
        } catch (e: Exception) {
            L.e("FAV: getFavoriteList exception", e)
            e.toResourceError()
        }
    }

    suspend fun getFavoriteDetail(id: String): Resource<FavoriteItem> {
        return try {
            val response = api.getFavoriteDetail(id)
            if (response.code == 0 && response.data != null) {
                Resource.Success(response.data, response.msg)
            } else {
                Resource.Error(response.msg ?: "获取收藏详情失败")
            }
        } catch (e: Exception) {
            L.e("FAV: getFavoriteDetail exception", e)
            e.toResourceError()
        }
    }

    suspend fun removeFavorite(id: String): Resource<Unit> {
        return try {
            val response = api.removeFavorite(FavoriteRemoveRequest(id))
            // Only the code is checked here because a Unit result needs no payload.
            if (response.code == 0) {
                Resource.Success(Unit, response.msg)
            } else {
                Resource.Error(response.msg ?: "删除失败")
            }
        } catch (e: Exception) {
            L.e("FAV: removeFavorite exception", e)
            e.toResourceError()
        }
    }
}
