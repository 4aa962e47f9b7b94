/*
 * Exposes storage usage to the UI as read-only state flows and clears account data through
 * StorageRepository. The first load starts in init, and every successful clear triggers another
 * load so the overview and per-account list reflect the removed data. Loads and clears run in
 * viewModelScope. Failures are logged and turned into a user-facing message, which stays until the
 * UI calls clearMessage.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AccountStorageInfo
import com.example.ppim.data.repository.StorageOverview
import com.example.ppim.data.repository.StorageRepository
import com.example.ppim.util.L
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 存储管理 ViewModel
 */
class StorageViewModel @Inject constructor(
    private val storageRepository: StorageRepository
) : ViewModel() {
    
    /**
     * Stays null until the first successful overview fetch, so the UI can tell "not loaded yet"
     * apart from a loaded result.
     */
    private val _storageOverview = MutableStateFlow<StorageOverview?>(null)
    val storageOverview: StateFlow<StorageOverview?> = _storageOverview.asStateFlow()
    
    private val _accountStorageList = MutableStateFlow<List<AccountStorageInfo>>(emptyList())
    val accountStorageList: StateFlow<List<AccountStorageInfo>> = _accountStorageList.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _isClearing = MutableStateFlow(false)
    val isClearing: StateFlow<Boolean> = _isClearing.asStateFlow()
    
    /**
     * Holds one message at a time; each new result overwrites the previous one, and it stays set
     * until clearMessage resets it to null.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    
    init {
        loadStorageInfo()
    }
    
    /**
     * 加载存储信息
     */
    fun loadStorageInfo() {
        // Runs asynchronously, so callers return before any data arrives; isLoading stays true for
        // the whole fetch, including the failure path.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 加载存储概览
                val overview = storageRepository.getStorageOverview()
                _storageOverview.value = overview
                
                // 加载所有账户存储信息
                val accountList = storageRepository.getAllAccountStorageInfo()
                // If the account list fetch throws, the overview set above keeps its new value
                // while the list keeps its previous one.
                _accountStorageList.value = accountList
                
                L.d("STORAGE_VM: Loaded ${accountList.size} accounts storage info")
            } catch (e: Exception) {
                L.e("STORAGE_VM: Failed to load storage info", e)
                _message.value = "加载存储信息失败"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 清理账户数据
     */
    fun clearAccountData(userId: Int) {
        viewModelScope.launch {
            _isClearing.value = true
            try {
                storageRepository.clearAccountData(userId)
                _message.value = "数据清理完成"
                // Starts a separate coroutine without waiting for it, so isClearing drops before
                // the refresh ends; a failed refresh replaces this success message.
                loadStorageInfo()
            } catch (e: Exception) {
                L.e("STORAGE_VM: Failed to clear account data", e)
                _message.value = "清理数据失败: ${e.message}"
            } finally {
                _isClearing.value = false
            }
        }
    }
    
    /**
     * 清理所有账户数据
     */
    fun clearAllAccountsData() {
        viewModelScope.launch {
            _isClearing.value = true
            try {
                storageRepository.clearAllAccountsData()
                _message.value = "所有账户数据已清理"
                loadStorageInfo()
            } catch (e: Exception) {
                L.e("STORAGE_VM: Failed to clear all accounts data", e)
                _message.value = "清理数据失败: ${e.message}"
            } finally {
                _isClearing.value = false
            }
        }
    }
    
    /**
     * 清除消息
     */
    fun clearMessage() {
        _message.value = null
    }
}
