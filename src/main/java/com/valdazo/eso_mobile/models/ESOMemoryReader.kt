/*
 * Reads catalog entries from text files under the storage directory, which every path starts from.
 * readESODaughters picks a file inside data/<id> from the entry's type, data and extension. It
 * either returns that path wrapped in an object or passes the file's lines to importESO. searchESO
 * loads search.txt once into searchCache and then filters it by name, while the companion resolves
 * app storage directories from a Context.
 */
package com.valdazo.eso_mobile.models

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileReader
import java.util.Locale

class ESOMemoryReader : IESOReader {
    override fun readESOList(): Array<ESODataObject> {
        TODO("Not yet implemented")
    }

    override fun readESOManifest(o: ESODataObject): ESODataObject {
        TODO("Not yet implemented")
    }

    override fun readESODaughters(o: ESODataObject): Array<ESODataObject> {
        val storage = this.storage
        val esoId = o.id
        val data = o.data
        val ext = o.extension
        // For example, a group entry with data 5 reads <storage>/data/<id>/group-5.txt.
        val esoDir = File("$storage/data/$esoId")
        var f : File? = null
        // Binary types (cover, document, original) return a single object holding the file path
        when(o.type) {
            "data" -> {
                f = File(esoDir, "data-$data.txt")
            }
            "term" -> {
                f = File(esoDir, "term-$data.txt")
            }
            "cover" -> {
                f = File(esoDir, "cover-$data.$ext")

                val coverAsDataObject = ESODataObject()
                // Only data is set, holding the absolute path; the file is neither opened nor
                // checked here.
                coverAsDataObject.data = f.absolutePath

                return listOf(coverAsDataObject).toTypedArray()
            }
            "field" -> {
                f = File(esoDir, "field-$data.txt")
            }
            "group" -> {
                f = File(esoDir, "group-$data.txt")
            }
            "catalog" -> {
                // catalog ignores data and reads roots.txt.
                f = File(esoDir, "roots.txt")
            }
            "document" -> {
                f = File(esoDir, "document-$data.$ext")

                val originalAsDataObject = ESODataObject()
                originalAsDataObject.data = f.absolutePath
                return listOf(originalAsDataObject).toTypedArray()
            }
            "original" -> {
                f = File(esoDir, "original-$data.$ext")
                val originalAsDataObject = ESODataObject()
                originalAsDataObject.data = f.absolutePath
                return listOf(originalAsDataObject).toTypedArray()
            }
        }

        // Text types reach this point, where the whole file is read as lines and closed before
        // parsing.
        val mReader = FileReader(f)
        val esoArr = mReader.readLines().toTypedArray()
        mReader.close()
        return importESO(esoArr)

    }

    /**
     * Stays null until the first searchESO call; once filled, it is reused for every later call.
     */
    var searchCache : Array<ESODataObject>? = null

    override fun searchESO(search: ESODataObject): Array<ESODataObject> {

        if (searchCache == null) {
            val esoDir = File("$storage/data/${search.id}")
            val f = File(esoDir, "search.txt")
            val mReader = FileReader(f)
            val esoArr = mReader.readLines().toTypedArray()
            mReader.close()
            // The parsed entry's id, name and type each hold separator-joined lists, which are
            // split and paired by position. Names and Types therefore need at least as many items
            // as Ids.
            with(importESO(esoArr).first()) {
                val ids = this.id.split("<--!-->")
                val names = this.name.split("<--!-->")
                val types = this.type.split("<--!-->")
                val cache = mutableListOf<ESODataObject>()
                for ((index, value) in ids.withIndex()) {
                    cache.add(
                        ESODataObject().apply {
                        id = value
                        name = names[index]
                        type = types[index]
                    })
                }
                searchCache = cache.toTypedArray()
            }

        }
        // Matching is a case-insensitive substring test. The stored name is URL-decoded and
        // uppercased, and the query in data is uppercased, so the query ab matches the name xAbc.
        // An empty query matches every entry.
        return searchCache!!.filter {
            Uri.decode(it.name).uppercase(Locale.getDefault()).contains(search.data.uppercase(Locale.getDefault()))
        }.toTypedArray()

    }

    companion object {
        fun getInternalStorageDir(ctx: Context): File {
            return ctx.getExternalFilesDir(null)!!
        }

        fun getTargetStorageDir(ctx: Context): File {
            // When useExternalMemory is set, takes the first app directory whose path contains
            // extSdCard, otherwise the primary app directory. The non-null assertion throws if
            // none is found.
            val targetSDDir: File? = if (ServiceHub.useExternalMemory) ContextCompat.getExternalFilesDirs(ctx, null).firstOrNull {
                it.absolutePath.contains("extSdCard")
            } else ctx.getExternalFilesDir(null)
            return targetSDDir!!
        }

        fun externalStorageExists(ctx: Context): Boolean {
            // True when any app external directory's path contains extSdCard.
            val dirs = ContextCompat.getExternalFilesDirs(ctx, null)
            return dirs.firstOrNull {
                it.absolutePath.contains("extSdCard")
            } != null
        }
    }

    /**
     * Root of every path built by the readers; it needs to be set before any read.
     */
    var storage: File? = null
}
