/*
 * Starts a background download for one storage key unless the input is blank, a task for the key
 * already exists, or the file is already downloaded. The duplicate check, the cache lookup, pre-Q
 * cleanup of partial files and task registration all run inside FileDownloadManager.taskLock. A
 * lazily started job on ioScope runs runDownloadTask; it is stored in downloadTasks and
 * Downloading(-1) is published before the job starts. The function returns true only when a new
 * job was started, and false for rejects, duplicates, cache hits and preflight failures.
 */
package com.example.ppim.util

import android.os.Build
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

suspend fun startDownloadInternal(storageKey: String, fileUrl: String, displayName: String): Boolean {
    if (storageKey.isBlank() || fileUrl.isBlank()) {
                    L.e("DOWNLOAD: rejected invalid download storageKey=$storageKey")
                    return false
                }
                // Holding the lock from the containsKey check through the map insert keeps two
                // concurrent calls for the same key from both launching a job.
                FileDownloadManager.taskLock.withLock {
                    if (FileDownloadManager.downloadTasks.containsKey(storageKey)) {
                        L.d("DOWNLOAD: deduplicated storageKey=$storageKey")
                        return false
                    }

                    try {
                        val downloadedUri = FileDownloadManager.getDownloadedUri(storageKey)
                        // Stops a cancelled caller after the lookup and before any state is
                        // changed or work is started.
                        currentCoroutineContext().ensureActive()
                        if (downloadedUri != null) {
                            // 已下载：只刷新状态，不启动新任务
                            FileDownloadManager.updateState(storageKey, DownloadState.Downloaded(downloadedUri.toString()))
                            return false
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            val cleanedParts = DownloadFilePathPolicy.deletePartialFiles(FileDownloadManager.downloadsDirectory(), storageKey)
                            if (cleanedParts > 0) {
                                L.d("DOWNLOAD: cleaned stale parts storageKey=$storageKey count=$cleanedParts")
                            }
                        }

                        val task = FileDownloadManager.DownloadTask()
                        // The job starts lazily, so it is assigned to task.job and the task is
                        // registered in downloadTasks before its body can begin.
                        val job = FileDownloadManager.ioScope.launch(start = CoroutineStart.LAZY) {
                            FileDownloadManager.runDownloadTask(fileUrl, storageKey, displayName, task)
                        }
                        task.job = job
                        FileDownloadManager.downloadTasks[storageKey] = task
                        FileDownloadManager.updateState(storageKey, DownloadState.Downloading(-1))
                        L.d("DOWNLOAD: start storageKey=$storageKey displayName=$displayName cacheHit=false")
                        job.start()
                        return true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        L.e("DOWNLOAD: preflight failed storageKey=$storageKey", e)
                        FileDownloadManager.updateState(storageKey, DownloadState.Failed(e.message ?: ""))
                        return false
                    }
                }
            }
