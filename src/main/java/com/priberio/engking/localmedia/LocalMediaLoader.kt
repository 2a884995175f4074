/*
 * Copies a bundled pack asset into the app cache, loads two JSON indexes that map names to byte
 * ranges in that pack, and serves videos and subtitles by reading those ranges. Every public
 * method calls init first, which sets the shared pakFile, audioFiles and subtitleFiles fields.
 * When the cached pack is replaced, all other cache files are deleted and both indexes are reread.
 * loadVideo extracts a video and its matching .vtt subtitle to cache files and returns their file
 * Uris with a vocabulary profile of the subtitle text. The two subtitle text methods read the
 * range straight from the pack, check that it starts like WebVTT, and strip header and cue timing
 * lines.
 */
package com.priberio.engking.localmedia

import android.content.Context
import android.net.Uri
import android.util.Log
import com.priberio.engking.ui.video.VideoItem
import com.priberio.engking.vocab.VocabularyCatalog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import org.json.JSONObject

object LocalMediaLoader {

    private const val TAG = "LocalMediaLoader"
    private const val pakFileName = "media.pak"
    private const val audioIndexFile = "audio.json"
    private const val subtitleIndexFile = "subtitles.json"

    private var pakFile: File? = null
    private var audioFiles: JSONObject? = null
    private var subtitleFiles: JSONObject? = null

    /**
     * Empty input is rejected; otherwise only the first 32 bytes (fewer if shorter) are decoded
     * and must start with WEBVTT.
     */
    private fun isValidWebVtt(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false

        val head = String(
            bytes = bytes.copyOfRange(0, minOf(bytes.size, 32)),
            charset = Charsets.UTF_8
        )

        return head.startsWith("WEBVTT")
    }

    /**
     * Strips any directory part split by either '/' or the platform separator and replaces the
     * last extension, so "clips/intro.mp4" becomes "intro.vtt"; a name with no dot keeps its full
     * text, so "intro" becomes "intro.vtt".
     */
    private fun subtitleNameFor(mediaName: String): String {
        val baseName = mediaName
            .substringAfterLast('/')
            .substringAfterLast(File.separatorChar)
        val stem = baseName.substringBeforeLast('.', baseName)
        return "$stem.vtt"
    }

    // -------------------------------------------------------
    // 获取 asset 文件大小（用于判断缓存是否需要更新）
    // -------------------------------------------------------
    private fun assetLength(context: Context, assetName: String): Long {
        // Android's openFd works only for assets stored uncompressed in the APK; otherwise it
        // throws, and init logs the error and returns.
        return context.assets.openFd(assetName).use { it.length }
    }

    // -------------------------------------------------------
    // 复制 asset 文件到目标路径
    // -------------------------------------------------------
    private fun copyAssetToFile(context: Context, assetName: String, target: File) {
        context.assets.openFd(assetName).use { afd ->
            FileInputStream(afd.fileDescriptor).use { fis ->
                fis.channel.position(afd.startOffset)
                FileOutputStream(target).use { fos ->
                    val buf = ByteArray(8 * 1024)
                    var remaining = afd.length
                    while (remaining > 0) {
                        val read = fis.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                        if (read == -1) break
                        fos.write(buf, 0, read)
                        remaining -= read
                    }
                }
            }
        }
    }

    // -------------------------------------------------------
    // 初始化（版本感知）
    // -------------------------------------------------------
    fun init(context: Context) {
        val cached = File(context.cacheDir, pakFileName)

        var upgraded = false   // 是否是新版本 / 首次初始化

        try {
            val assetLen = assetLength(context, pakFileName)

            // The cached copy counts as current only when its size equals the asset size, so a new
            // pack of exactly the same length is not recopied.
            if (cached.exists() && cached.length() == assetLen) {
                Log.d(TAG, "Pak 无需更新，使用现有缓存")
            } else {
                // 新版本或第一次初始化
                copyAssetToFile(context, pakFileName, cached)
                upgraded = true
                Log.d(TAG, "Pak 更新或第一次复制完成")

                // 删除旧版本可能残留的缓存（除新 pak）
                context.cacheDir.listFiles()?.forEach { file ->
                    if (file.name != pakFileName) {
                        file.delete()
                    }
                }
            }

            // pakFile is set only after a successful check or copy; on failure the method returns
            // early and the index fields keep their earlier values, possibly null.
            pakFile = cached

        } catch (e: Exception) {
            Log.e(TAG, "Pak 初始化失败", e)
            return
        }

        // ------ 索引文件加载 ------
        try {
            // Indexes are parsed once per process unless the pack was just recopied; each holds,
            // under its top-level files object, a name mapped to an object with offset and length
            // into the pack.
            if (audioFiles == null || upgraded) {
                val audioText = context.assets.open(audioIndexFile).bufferedReader().use { it.readText() }
                audioFiles = JSONObject(audioText).getJSONObject("files")
            }
            if (subtitleFiles == null || upgraded) {
                val subtitleText = context.assets.open(subtitleIndexFile).bufferedReader().use { it.readText() }
                subtitleFiles = JSONObject(subtitleText).getJSONObject("files")
            }
        } catch (e: Exception) {
            // An index failure is only logged, leaving the field at its previous value, which
            // callers then dereference with !!.
            Log.e(TAG, "索引初始化失败", e)
        }
    }

    // -------------------------------------------------------
    // 获取所有资源名称
    // -------------------------------------------------------
    fun getAllNames(context: Context): List<String> {
        init(context)
        // Names come only from the audio index keys, in the JSONObject's iteration order.
        val keys = audioFiles!!.keys()
        val list = mutableListOf<String>()
        while (keys.hasNext()) {
            list.add(keys.next())
        }
        return list
    }

    // -------------------------------------------------------
    // 【获取视频 Uri】
    // -------------------------------------------------------
    fun loadVideo(context: Context, name: String): VideoItem {

        init(context)

        // One handle to the pack serves both the video and the subtitle extraction and is closed
        // after both.
        val pakRaf = RandomAccessFile(pakFile!!, "r")

        // ---------- Video ----------
        val audioInfo = audioFiles!!.getJSONObject(name)
        // The offset is a byte position in the pack and the length is read as an Int, so each item
        // is read wholly into one in-memory buffer; an unknown name makes getJSONObject throw to
        // the caller.
        val videoOffset = audioInfo.getLong("offset")
        val videoLength = audioInfo.getInt("length")

        // An existing cache file is reused without checking its size; init clears these files
        // whenever the pack changes.
        val videoCacheFile = File(context.cacheDir, name)

        if (!videoCacheFile.exists()) {
            pakRaf.seek(videoOffset)

            val buffer = ByteArray(videoLength)
            pakRaf.readFully(buffer)

            videoCacheFile.writeBytes(buffer)
        }

        val videoUri = Uri.fromFile(videoCacheFile)

        // ---------- Subtitle ----------
        val subName = subtitleNameFor(name)
        var subtitleUri: Uri? = null

        // Subtitles are optional: with no index entry subtitleUri stays null.
        if (subtitleFiles!!.has(subName)) {

            val subInfo = subtitleFiles!!.getJSONObject(subName)
            val subOffset = subInfo.getLong("offset")
            val subLength = subInfo.getInt("length")

            val subCacheFile = File(context.cacheDir, subName)

            if (!subCacheFile.exists()) {
                pakRaf.seek(subOffset)

                val buffer = ByteArray(subLength)
                pakRaf.readFully(buffer)

                subCacheFile.writeBytes(buffer)
            }

            subtitleUri = Uri.fromFile(subCacheFile)
        }

        pakRaf.close()

        //字幕文本
        val subtitleText = loadSubtitleText(context, name)

        // vocab 分析
        val vocabProfile = VocabularyCatalog.profileSentence(context, subtitleText)


        // The subtitle text passed to profileSentence is read again from the pack by
        // loadSubtitleText and is an empty string when the subtitle is missing or invalid.
        return VideoItem(
            videoUri.toString(),
            subtitleUri?.toString(),
            vocabProfile
        )

    }

    /**
     * Any failure, including a missing index or an out-of-range read, is caught and returned as an
     * empty string.
     */
    fun loadSubtitleText(context: Context, videoName: String): String {

        try {
            init(context)

            val subName = subtitleNameFor(videoName)

            if (!subtitleFiles!!.has(subName)) {
                return ""
            }

            val subInfo = subtitleFiles!!.getJSONObject(subName)

            val offset = subInfo.getLong("offset")
            val length = subInfo.getInt("length")

            // A null pakFile returns the empty string before any file is opened.
            val buffer = RandomAccessFile(pakFile ?: return "", "r").use { raf ->

                raf.seek(offset)

                val bytes = ByteArray(length)
                raf.readFully(bytes)
                bytes
            }

            if (!isValidWebVtt(buffer)) {
                Log.w(TAG, "Invalid subtitle payload for $subName")
                return ""
            }

            // Only blank lines, lines starting with WEBVTT and cue timing lines are dropped, so
            // cue identifiers stay; "WEBVTT\n\n1\n00:00.000 --> 00:01.000\nHello" yields "1
            // Hello".
            val vtt = String(buffer)

            // 简单清洗 VTT
            val cleanText = vtt
                .lineSequence()
                .filter { line ->

                    line.isNotBlank() &&
                            !line.startsWith("WEBVTT") &&
                            !line.contains("-->")

                }
                .joinToString(" ")

            return cleanText

        } catch (e: Exception) {

            Log.e(TAG, "loadSubtitleText failed for $videoName", e)

            return ""
        }
    }

    /**
     * Performs the same lookup, read, check and cleaning as loadSubtitleText, logging each step
     * under the SUB_DEBUG tag; any exception also yields an empty string.
     */
    fun loadSubtitlePureText(
        context: Context,
        videoPath: String
    ): String {

        try {

            init(context)

            Log.d("SUB_DEBUG", "videoPath = $videoPath")

            val subName = subtitleNameFor(videoPath)

            Log.d("SUB_DEBUG", "subtitleName = $subName")

            //  检查索引
            if (!subtitleFiles!!.has(subName)) {

                Log.d("SUB_DEBUG", "subtitle not exist in index")

                return ""
            }

            val subInfo = subtitleFiles!!.getJSONObject(subName)

            val offset = subInfo.getLong("offset")
            val length = subInfo.getInt("length")

            Log.d("SUB_DEBUG", "offset = $offset")
            Log.d("SUB_DEBUG", "length = $length")
            //  读取 pak
            val pak = pakFile

            if (pak == null) {

                Log.d("SUB_DEBUG", "pakFile null")

                return ""
            }

            val buffer = RandomAccessFile(pak, "r").use { raf ->

                raf.seek(offset)

                val bytes = ByteArray(length)

                raf.readFully(bytes)

                Log.d("SUB_DEBUG", "bytes size = ${bytes.size}")

                // Logs up to the first 50 bytes as signed decimal values.
                Log.d(
                    "SUB_DEBUG",
                    "first bytes = ${bytes.take(50).joinToString(",")}"
                )
                bytes
            }

            if (!isValidWebVtt(buffer)) {
                Log.w("SUB_DEBUG", "Invalid subtitle payload for $subName")
                return ""
            }

            val vtt = String(buffer)

            Log.d("SUB_DEBUG", "===== 原始VTT =====")

            // Only the first 500 characters are logged.
            Log.d(
                "SUB_DEBUG",
                vtt.take(500)
            )

            //  清理 vtt
            val clean = vtt
                .lineSequence()
                .filter {

                    it.isNotBlank() &&
                            !it.startsWith("WEBVTT") &&
                            !it.contains("-->")
                }
                .joinToString(" ")

            Log.d("SUB_DEBUG", "===== 纯文本 =====")

            Log.d(
                "SUB_DEBUG",
                clean.take(500)
            )

            return clean

        } catch (e: Exception) {

            Log.e("SUB_DEBUG", "loadSubtitlePureText error", e)

            return ""
        }
    }


}
