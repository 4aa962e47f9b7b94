/*
 * The view model mirrors the current account's profile from AccountManager into Compose state and
 * sends profile edits and avatar uploads through the repositories. Each profile property is read
 * from AccountManager at construction. It is read again by refreshFromAccountManager whenever
 * currentAccountFlow emits, and after a successful edit or avatar change, so the UI reads whatever
 * AccountManager last stored. Results reach the caller through onSuccess and onError callbacks
 * rather than return values. Account listing, switching and removal pass straight through to
 * AccountManager or UserRepository.
 */
package com.example.ppim.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountInfo
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.data.repository.uploadAvatar
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Constructor arguments are injected, and configManager is the only one exposed outside the class.
 */
class ProfileViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val fileRepository: FileRepository,
    private val accountManager: AccountManager,
    @Suppress("UNUSED") private val wsManager: WsManager,
    val configManager: ConfigManager
) : ViewModel() {

    // Profile data from AccountManager
    var userId by mutableIntStateOf(accountManager.getUserId() ?: 0)
        private set

    /**
     * Like userId, which falls back to 0, nickname falls back to an empty string when
     * AccountManager has no value; the nullable fields below keep null as is, and all setters are
     * private, so only refreshFromAccountManager writes them.
     */
    var nickname by mutableStateOf(accountManager.getNickname() ?: "")
        private set

    var username by mutableStateOf<String?>(accountManager.getUsername())
        private set

    var avatarKey by mutableStateOf<String?>(accountManager.getAvatarStorageKey())
        private set

    var sex by mutableIntStateOf(accountManager.getSex())
        private set

    var birthday by mutableStateOf<String?>(accountManager.getBirthday())
        private set

    var description by mutableStateOf<String?>(accountManager.getDescription())
        private set

    init {
        L.d("PROFILE: Initialized - ID: $userId, Nickname: $nickname")
        
        // Observe currentAccount changes for reactive updates
        viewModelScope.launch {
            // The collection lives as long as viewModelScope, and every emission reloads all seven
            // fields no matter what value was emitted.
            accountManager.currentAccountFlow.collect {
                refreshFromAccountManager()
            }
        }
    }

    /**
     * Refresh profile data from AccountManager
     */
    private fun refreshFromAccountManager() {
        // Values are read from AccountManager at call time rather than taken from the flow's
        // emitted value, so the fields follow whichever account AccountManager reports when this
        // runs.
        userId = accountManager.getUserId() ?: 0
        nickname = accountManager.getNickname() ?: ""
        username = accountManager.getUsername()
        avatarKey = accountManager.getAvatarStorageKey()
        sex = accountManager.getSex()
        birthday = accountManager.getBirthday()
        description = accountManager.getDescription()
    }

    fun uploadAvatar(
        file: File,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // The id is captured before the upload starts and later passed to updateAvatarStorageKey,
        // so the key is saved for the user who began the upload. With no user, onError runs
        // synchronously and nothing is launched.
        val expectedUserId = accountManager.getUserId()
            ?: run {
                onError("当前账户不可用")
                return
            }

        viewModelScope.launch {
            // The flow emits Loading, Success or Error; only Success with a file id goes on to set
            // the avatar.
            fileRepository.uploadAvatar(file).collect { result ->
                when (result) {
                    is Resource.Loading -> L.d("PROFILE: Uploading avatar...")
                    is Resource.Success -> {
                        val fileId = result.data?.id
                        val storageKey = result.data?.storage_key
                        L.d("PROFILE: Avatar uploaded - file_id: $fileId, storage_key: $storageKey")

                        // After upload success, set as avatar
                        if (fileId != null) {
                            // Setting the avatar runs in its own coroutine, so the collect loop
                            // does not wait for it.
                            viewModelScope.launch {
                                try {
                                    // If setAvatar throws, the storage key is not saved and
                                    // onError gets the exception message, or the class name when
                                    // the message is null.
                                    userRepository.setAvatar(fileId)
                                    val saved = accountManager.updateAvatarStorageKey(expectedUserId, storageKey)
                                    // onSuccess fires only when the key was stored; if saving
                                    // returns false, onError runs instead.
                                    if (saved) {
                                        refreshFromAccountManager()
                                        onSuccess(result.message)
                                    } else {
                                        L.e("PROFILE: Avatar storage key not saved for user $expectedUserId")
                                        onError("头像已设置，但本地保存失败")
                                    }
                                } catch (e: Exception) {
                                    L.e("PROFILE: Set avatar failed", e)
                                    onError(e.message ?: e.javaClass.simpleName)
                                }
                            }
                        } else {
                            L.e("PROFILE: Avatar upload returned null file_id")
                            onError("头像上传异常：未返回文件ID")
                        }
                    }
                    is Resource.Error -> {
                        L.e("PROFILE: Avatar upload failed: ${result.message}")
                        onError(result.message!!)
                    }
                }
            }
        }
    }

    fun updateProfile(
        nickname: String? = null,
        description: String? = null,
        sex: Int? = null,
        birthday: String? = null,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // Only include non-null fields - don't include avatar_key
                val updates = mutableMapOf<String, Any>().apply {
                    // A field is sent only when given and different from the current state; for
                    // example, nickname "Ann" while the state already holds "Ann" is dropped.
                    if (nickname != null && nickname != this@ProfileViewModel.nickname) {
                        put("nickname", nickname)
                    }
                    if (description != null && description != this@ProfileViewModel.description) {
                        put("description", description)
                    }
                    if (sex != null && sex != this@ProfileViewModel.sex) {
                        put("sex", sex)
                    }
                    // An empty birthday string is treated like null and never sent.
                    if (birthday != null && birthday.isNotEmpty() && birthday != this@ProfileViewModel.birthday) {
                        put("birthday", birthday)
                    }
                }

                // With nothing changed, no request is made and onSuccess receives null.
                if (updates.isEmpty()) {
                    onSuccess(null)
                    return@launch
                }

                L.d("PROFILE: Updating profile: ${updates.keys.joinToString()}")
                // The local update runs only if this call returns without throwing. It passes
                // every non-null argument, including ones left out of updates because they matched
                // the current state.
                val message = userRepository.updateProfile(updates)

                // Update AccountManager FIRST
                accountManager.updateProfile(
                    nickname = nickname,
                    sex = sex,
                    birthday = birthday,
                    description = description
                )

                // Refresh local states from AccountManager after update
                refreshFromAccountManager()

                L.d("PROFILE: updateProfile success fields=${updates.keys.joinToString()}")
                onSuccess(message)
            } catch (e: Exception) {
                L.e("PROFILE: Update failed", e)
                onError(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    fun logout(onSuccess: () -> Unit) {
        viewModelScope.launch {
            L.d("PROFILE: Logging out...")
            // onSuccess fires only when logout returns true; on false nothing is reported to the
            // caller.
            if (userRepository.logout()) {
                onSuccess()
            }
        }
    }

    fun getAllAccounts(): List<AccountInfo> = accountManager.getAllAccounts()

    fun getCurrentUserId(): Int? = accountManager.getCurrentUserId()

    fun switchAccount(userId: Int, onSuccess: () -> Unit) {
        // This runs synchronously, and onSuccess is skipped when AccountManager refuses the
        // switch.
        if (accountManager.switchAccount(userId)) {
            L.d("PROFILE: Switched to account $userId")
            onSuccess()
        }
    }

    fun removeNonCurrentAccount(userId: Int) {
        // A refused removal is only logged, and the caller receives no signal either way.
        if (!userRepository.removeNonCurrentAccount(userId)) {
            L.w("PROFILE: Refused to remove current or missing account $userId")
            return
        }
        L.d("PROFILE: Removed non-current account $userId")
    }
}
