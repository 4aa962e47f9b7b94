package com.example.ppim

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor

/** From the start: Alice sends pictures and files from the chat's attachment sheet (附件); Bob is a socket of his own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ChatAttachmentsJobTest {
    private val accounts = AliceAndBob()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = accounts.close()

    /** A picked document as the picker hands it over: a content URI (served here by the app's own FileProvider). */
    private fun picked(name: String, bytes: ByteArray): Uri =
        FileProvider.getUriForFile(context, "com.example.ppim.fileprovider", File(context.cacheDir, name).apply { writeBytes(bytes) })

    /** Opens the sheet, taps [button] in it, and answers the picker it starts with [uris], as the system does. */
    private fun MainActivity.pickFromSheet(button: String, vararg uris: Uri) {
        click("附件")
        awaitTexts("选择照片或视频")
        settle(500) // the sheet rises
        click(button)
        val picker = generateSequence { shadowOf(this).nextStartedActivityForResult }.last().intent
        shadowOf(this).receiveResult(picker, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
        awaitTexts("发送")
        click("发送")
    }

    /** The next message that reaches Bob. */
    private fun MainActivity.toBob(): JsonObject {
        var message: JsonObject? = null
        awaitScreen { message = accounts.bob.poll(2); message != null }
        return message!!
    }

    /** A picker's document source that notes whether a document was read on the main (UI) thread; serves files of the cache dir. */
    class ReadThreadProvider : ContentProvider() {
        @Volatile var readOnMainThread = false
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            readOnMainThread = readOnMainThread || Looper.getMainLooper().isCurrentThread
            return ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".mp4")) "video/mp4" else "application/pdf"
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aliceSendsTwoPicturesAndFilesFromTheSheetAndDownloadsAndOpensAFileBobSends() {
        accounts.bob.text("b-1", "hi")
        val activity = accounts.launch()
        activity.awaitTexts("Bob")
        activity.click("Bob")
        activity.awaitTexts("hi")
        settle(500)

        activity.pickFromSheet("打开系统相册", picked("sea.png", byteArrayOf(1, 2, 3)), picked("sky.png", byteArrayOf(4, 5, 6)))
        val pictures = activity.toBob()["content"].asJsonObject["items"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("image", "image"), pictures.map { it["type"].asString })
        // A HEIC photo the resolver gives no type for goes out as an image, not as a video
        activity.pickFromSheet("打开系统相册", picked("IMG_0001", byteArrayOf(0, 0, 0, 24) + "ftypheic".toByteArray()))
        assertEquals("image/heic", activity.toBob()["content"].asJsonObject["items"].asJsonArray[0].asJsonObject["mime"].asString)

        val report = ByteArray(2048) { it.toByte() }
        activity.pickFromSheet("文件", picked("report.pdf", report))
        val file = activity.toBob()["content"].asJsonObject
        assertEquals("report.pdf", file["items"].asJsonArray[0].asJsonObject["name"].asString)
        // Another app's document (and video) is read off the UI thread, which a large one would freeze; the document goes out too
        val provider = Robolectric.setupContentProvider(ReadThreadProvider::class.java, "com.example.ppim.test.documents")
        listOf("notes.pdf", "clip.mp4").forEach { File(context.cacheDir, it).writeBytes(ByteArray(4096) { i -> i.toByte() }) }
        activity.pickFromSheet("文件", Uri.parse("content://com.example.ppim.test.documents/notes.pdf"))
        assertEquals("notes.pdf", activity.toBob()["content"].asJsonObject["items"].asJsonArray[0].asJsonObject["name"].asString)
        assertFalse("the document was read on the UI thread", provider.readOnMainThread)
        // The video goes no further here: Robolectric decodes no frame of it, and the send skips a video without one
        activity.pickFromSheet("打开系统相册", Uri.parse("content://com.example.ppim.test.documents/clip.mp4"))
        assertFalse("the video was read on the UI thread", provider.readOnMainThread)

        // Bob sends the file back under a name of his own; her open chat follows it and draws both as files, with name and size
        file["items"].asJsonArray[0].asJsonObject.addProperty("name", "合同.pdf")
        accounts.bob.message("b-2", 1, file.toString())
        activity.awaitScreen { activity.screenTexts().let { "合同.pdf" in it && "report.pdf" in it && it.count { t -> t == "2.00 KB" } == 2 } }
        assertEquals("[文件]", runBlocking { accounts.api().getConversations() }.data!!.single().last_msg_preview) // both members' lists

        // A tap downloads it into Downloads (the system's MediaStore, here the content resolver's shadow); the next opens it
        val resolver = shadowOf(context.contentResolver)
        val saved = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1") // the shadow's first insert
        val bytes = ByteArrayOutputStream().also { resolver.registerOutputStream(saved, it) }
        activity.click("合同.pdf")
        activity.awaitScreen { bytes.toByteArray().contentEquals(report) }
        resolver.registerInputStreamSupplier(saved) { report.inputStream() }
        resolver.setCursor(MediaStore.Downloads.EXTERNAL_CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(columnIndex: Int) = 1L
            override fun close() = Unit
        })
        activity.click("合同.pdf")
        activity.awaitScreen { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.data == saved } }
    }
}
