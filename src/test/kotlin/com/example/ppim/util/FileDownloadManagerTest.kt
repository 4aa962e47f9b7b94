/*
 * Checks that FileDownloadManager reports a failed HTTP download as a Failed state keyed by its
 * id, and that opening a Downloaded state whose file does not exist gives FileNotFound and resets
 * that key. init must run before any startDownload.
 */
package com.example.ppim.util

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileDownloadManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun failedDownloadIsReportedAndAGoneFileCannotBeOpened() = runBlocking {
        FileDownloadManager.init(context)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(404))
            // An empty key is refused with false, so no state is tracked for it.
            assertFalse(FileDownloadManager.startDownload(server.url("/f").toString(), "", "a.pdf"))
            assertTrue(FileDownloadManager.startDownload(server.url("/f").toString(), "notice/1", "a.pdf"))
            // Polls every 20 ms until the state leaves Downloading. withTimeout fails the test
            // after 10 s instead of hanging if the download never settles.
            val state = withTimeout(10_000) {
                var s = FileDownloadManager.getDownloadState("notice/1")
                while (s is DownloadState.Downloading) {
                    delay(20)
                    s = FileDownloadManager.getDownloadState("notice/1")
                }
                s
            }
            // The 404 response becomes a Failed state with the message "HTTP 404".
            assertEquals(DownloadState.Failed("HTTP 404"), state)
        }

        // A content URI for a file that was never written, so openFile must find it gone.
        val gone = DownloadState.Downloaded("content://com.example.ppim.fileprovider/downloads/none.pdf")
        assertEquals(FileDownloadManager.OpenFileResult.FileNotFound, FileDownloadManager.openFile(context, "notice/2", gone))
        // The failed open also clears the key's state, so the UI would offer the download again.
        assertEquals(DownloadState.NotDownloaded, FileDownloadManager.getDownloadState("notice/2"))
    }
}
