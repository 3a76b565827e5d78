/*
 * Fetches a catalog hierarchy as text over HTTP and turns it into ESODataObject arrays. Each
 * reader method builds a URL under one fixed base with combineESOUrl, downloads it with
 * readFromESOUrl and parses the text with importESO. The parent's type decides which child file is
 * read. Search downloads its index once and then filters that copy in memory. The companion
 * returns the raw list text, builds preview URLs and downloads files.
 */
package com.valdazo.eso_mobile.models

import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection
import java.util.Locale

class ESONetworkReader: IESOReader {

    /**
     * Set on the first searchESO call and never cleared here, so later searches reuse it even when
     * search.id differs.
     */
    var searchCache: Array<ESODataObject>? = null

    override fun readESOList(): Array<ESODataObject> {
        val data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", "eso-list.txt"))
        val list = importESO(data)
        return list
    }

    override fun readESOManifest(o: ESODataObject): ESODataObject {
        val data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "manifest.txt"))
        val manifest = importESO(data)
        // first() throws if importESO yields no records.
        return manifest.first()
    }

    override fun readESODaughters(o: ESODataObject): Array<ESODataObject> {
        var data = ""

        // Any type not listed makes no request and leaves data empty.
        when(o.type) {
            "catalog" -> {
                data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "roots.txt"))
            }
            "group" -> {
                // For a group whose data is 7, the path ends in o.id followed by group-7.txt.
                data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "group-${o.data}.txt"))
            }
            "field" -> {
                data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "field-${o.data}.txt"))
            }
            "term" -> {
                data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "term-${o.data}.txt"))
            }
            "data" -> {
                data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", o.id, "data-${o.data}.txt"))
            }
        }

        val daughters = importESO(data)
        return daughters
    }

    override fun searchESO(search: ESODataObject): Array<ESODataObject> {
        if(searchCache == null) {
            val data = readFromESOUrl(combineESOUrl("http://reference.example/eso/data", search.id, "search.txt"))
            // search.txt holds a single record whose fields list all entries, separated by "<--!-->"
            val searchData = importESO(data).first()
            val idArray = searchData.id.split("<--!-->")
            val nameArray = searchData.name.split("<--!-->")
            val typeArray = searchData.type.split("<--!-->")
            val cache = mutableListOf<ESODataObject>()
            // Entries are capped at the shortest array so indexing never overruns: 3 ids with 2
            // names give 2 entries, and the third id is dropped.
            val count = minOf(idArray.size, nameArray.size, typeArray.size)
            idArray.take(count).forEachIndexed { index, id ->
                val o = ESODataObject().apply {
                    this.id = id
                    this.name = nameArray[index]
                    this.type= typeArray[index]
                }
                cache.add(o)
            }
            searchCache = cache.toTypedArray()
        }

        // Both sides are uppercased with the default locale, which makes the match
        // case-insensitive, and an empty search string matches every cached entry.
        val searchString = search.data.uppercase(Locale.getDefault())
        // The non-null assertion holds because the block above fills the cache whenever it is
        // null, and names are URL-decoded before they are compared.
        return searchCache!!.filter { s ->
            Uri.decode(s.name).uppercase(Locale.getDefault()).contains(searchString)
        }.toTypedArray()
    }

    companion object {
        fun readESOListAsText() : String {
            return readFromESOUrl(combineESOUrl("http://reference.example/eso/data", "eso-list.txt"))
        }

        fun getESOPreviewUrl(cachePath: String) : String {
            return combineESOUrl("http://reference.example/_cache", cachePath)
        }

        /**
         * Returns true once the whole stream is copied into the file; any exception is logged and
         * yields false, possibly leaving a partly written file.
         */
        fun downloadFile(url: String, file: File): Boolean {
            try {
                val url = URL(url)
                val connection: URLConnection = url.openConnection()
                connection.connect()
                // download the file
                val input: InputStream = BufferedInputStream(url.openStream(), 8192)
                // closing streams, on the error path too
                input.use {
                    val output: OutputStream = FileOutputStream(file)
                    output.use {
                        val data = ByteArray(1024)
                        var total: Long = 0
                        var count: Int
                        // read returns -1 at end of stream, and each chunk writes only the count
                        // bytes actually read.
                        while (input.read(data).also { count = it } != -1) {
                            total += count
                            output.write(data, 0, count)
                        }
                        output.flush()
                    }
                }
                return true
            } catch (e: Exception) {
                ServiceHub.log(e.stackTraceToString())
                return false
            }
        }

    }
}
