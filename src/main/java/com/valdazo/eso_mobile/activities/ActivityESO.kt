/*
 * Shows one ESO object at a time (catalog, group, term or search results) as lists of clickable
 * group and term links plus field content, and lets the user move through them and back.
 * ServiceHub.esoStack is the shared back stack: onCreate shows its first entry, each link click
 * pushes the currently shown object before calling readData with the child, and onBackPressed pops
 * an entry and shows it again. readData rebuilds all three containers from ServiceHub.reader and
 * collects image jobs in asyncImages, then asyncLoadImages hands them to a LoadImagesTask. Images
 * and documents are opened differently depending on whether the reader is ESONetworkReader or
 * ESOMemoryReader.
 */
package com.valdazo.eso_mobile.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.valdazo.eso_mobile.R
import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.ESOMemoryReader
import com.valdazo.eso_mobile.models.ESONetworkReader
import com.valdazo.eso_mobile.models.IESOReader
import com.valdazo.eso_mobile.models.ServiceHub
import com.valdazo.eso_mobile.models.decodeESOText
import com.valdazo.eso_mobile.models.getBitmapFromESOUrl
import com.valdazo.eso_mobile.services.whenOptionsItemSelected
import com.valdazo.eso_mobile.tasks.ImageLoadInfo
import com.valdazo.eso_mobile.tasks.LoadImagesTask

import java.io.File
import java.util.Locale

class ActivityESO : AppCompatActivity() {
    /**
     * The running image loader; cleared in onDownloadComplete, so a back press only cancels a task
     * that has not finished.
     */
    private var loadImagesTask: LoadImagesTask? = null
    /**
     * Image jobs gathered by useImage during one readData pass; emptied at the start of each pass
     * and handed to the loader at its end.
     */
    private val asyncImages: MutableList<ImageLoadInfo> = mutableListOf()
    /**
     * The object now on screen; a search pushes it onto the stack so that going back returns to
     * it.
     */
    private var current: ESODataObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Allows blocking I/O on the main thread and file:// URIs in intents
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        // first() throws if the stack is empty, so the caller must push the starting object before
        // launching this activity.
        readData(ServiceHub.esoStack.first())
    }

    /**
     * A stack of size 1 means only the starting object is left, so the stack is emptied and the
     * activity closes. Otherwise the last pushed object is removed and shown. The popped object is
     * not pushed again, so each back step shortens the stack by one.
     */
    override fun onBackPressed() {
        loadImagesTask?.cancel(true)
        if (ServiceHub.esoStack.size == 1) {
            ServiceHub.esoStack.clear()
            super.onBackPressed()
        } else {
            ServiceHub.esoStack.removeLastOrNull()?.let {
                readData(it)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The shared handler returns a code: 1 passes the item to the default handling, -1 steps
        // back through the stack like the back key, -2 leaves the activity without popping the
        // stack, and any other value counts as handled.
        return when (whenOptionsItemSelected(item, this)) {
            1 -> super.onOptionsItemSelected(item)
            -1 -> {
                onBackPressed()
                true
            }
            -2 -> {
                super.onBackPressed()
                true
            }
            else -> true
        }
    }

    /**
     * Clears and hides all three containers and their titles first, so leftovers from the previous
     * object never remain. Each branch then shows only the sections it fills. An unknown type
     * leaves the screen empty, but the object still becomes current.
     */
    fun readData(o: ESODataObject) {
        loadImagesTask?.cancel(true)
        asyncImages.clear()
        findViewById<LinearLayout>(R.id.esoData).removeAllViews()
        findViewById<LinearLayout>(R.id.esoGroups).removeAllViews()
        findViewById<LinearLayout>(R.id.esoTerms).removeAllViews()
        findViewById<LinearLayout>(R.id.esoData).visibility = LinearLayout.GONE
        findViewById<LinearLayout>(R.id.esoGroups).visibility = LinearLayout.GONE
        findViewById<LinearLayout>(R.id.esoTerms).visibility = LinearLayout.GONE
        findViewById<TextView>(R.id.textViewGroupsTitle).visibility = TextView.GONE
        findViewById<TextView>(R.id.textViewTermsTitle).visibility = TextView.GONE
        val reader = ServiceHub.reader
        // The same "cid" extra is given to every child object built below, so all navigation stays
        // inside one ESO.
        val esoId = intent.getStringExtra("cid")
        when (o.type) {
            "catalog" -> {
                // For a catalog, each daughter is a root group, and each one becomes a link that
                // opens it as a "group" object with the root's id as data.
                val daughters = reader.readESODaughters(o)
                findViewById<LinearLayout>(R.id.esoGroups).visibility = LinearLayout.VISIBLE
                findViewById<TextView>(R.id.textViewGroupsTitle).visibility = TextView.VISIBLE
                title = Uri.decode(o.name)
                for (root in daughters) {
                    val rootTitle = TextView(this@ActivityESO)
                    rootTitle.text = decodeESOText(root.name)
                    rootTitle.setOnClickListener {
                        // The parent is pushed when the link is clicked, not when it is built, so
                        // only objects actually left behind go onto the back stack.
                        ServiceHub.esoStack.add(o)
                        val groupObject = ESODataObject(esoId!!, root.name, data = root.id, type = "group")
                        readData(groupObject)
                    }
                    setGroupStyle(rootTitle)
                    findViewById<LinearLayout>(R.id.esoGroups).addView(rootTitle)
                }

            }
            "group" -> {
                val daughters = reader.readESODaughters(o)
                title = Uri.decode(o.name)
                // Only the first daughter is used. It carries the group's child field ids, child
                // group ids and child term ids. If there is none, nothing beyond the cleared
                // screen is shown.
                daughters.firstOrNull()?.let { group ->
                    if (group.daughterFields.isNotEmpty()) {
                        createFields(group, reader, esoId!!)
                    }
                    if (group.daughterGroups.isNotEmpty()) {
                        findViewById<LinearLayout>(R.id.esoGroups).visibility = LinearLayout.VISIBLE
                        findViewById<TextView>(R.id.textViewGroupsTitle).visibility = TextView.VISIBLE
                        // daughterGroups and daughterGroupsNames are read by the same index, so
                        // they must have equal length and matching order.
                        for (m in group.daughterGroups.indices) {
                            val daughterGroup = group.daughterGroups[m]
                            val daughterGroupName = group.daughterGroupsNames[m]
                            val groupTitle = TextView(this@ActivityESO)
                            groupTitle.text = decodeESOText(daughterGroupName)
                            groupTitle.setOnClickListener {
                                ServiceHub.esoStack.add(o)
                                val groupObject = ESODataObject(esoId!!, daughterGroupName, data = daughterGroup, type = "group")
                                readData(groupObject)
                            }
                            setGroupStyle(groupTitle)
                            findViewById<LinearLayout>(R.id.esoGroups).addView(groupTitle)
                        }
                    }
                    if (group.daughterTerms.isNotEmpty()) {
                        findViewById<LinearLayout>(R.id.esoTerms).visibility = LinearLayout.VISIBLE
                        findViewById<TextView>(R.id.textViewTermsTitle).visibility = TextView.VISIBLE
                        // Terms use the same index pairing between daughterTerms and
                        // daughterTermsNames.
                        for (n in group.daughterTerms.indices) {
                            val daughterTerm = group.daughterTerms[n]
                            val daughterTermName = group.daughterTermsNames[n]
                            val termTitle = TextView(this@ActivityESO)
                            termTitle.text = decodeESOText(daughterTermName)
                            termTitle.setOnClickListener {
                                ServiceHub.esoStack.add(o)
                                val termObject = ESODataObject(esoId!!, daughterTermName, data = daughterTerm, type = "term")
                                readData(termObject)
                            }
                            setTermStyle(termTitle)
                            findViewById<LinearLayout>(R.id.esoTerms).addView(termTitle)
                        }
                    }
                }
            }
            "term" -> {
                val daughters = reader.readESODaughters(o)
                title = Uri.decode(o.name)
                // Unlike the group branch, first() throws here if the reader returns no daughters
                // for the term.
                val term = daughters.first()
                if (term.daughterFields.isNotEmpty()) {
                    createFields(term, reader, esoId!!)
                }
            }
            "search" -> {
                title = "Результаты поиска: ${o.data}"
                // The search query travels in o.data. Results of any type other than "group" or
                // "term" are dropped by the two filters.
                val found = reader.searchESO(o)
                val foundGroups = found.filter { it.type == "group" }
                val foundTerms = found.filter { it.type == "term" }
                if (foundGroups.isNotEmpty()) {
                    findViewById<LinearLayout>(R.id.esoGroups).visibility = LinearLayout.VISIBLE
                    findViewById<TextView>(R.id.textViewGroupsTitle).visibility = TextView.VISIBLE
                    for (group in foundGroups) {
                        val groupTitle = TextView(this@ActivityESO)
                        groupTitle.text = decodeESOText(group.name)
                        groupTitle.setOnClickListener {
                            ServiceHub.esoStack.add(o)
                            val groupObject = ESODataObject(esoId!!, group.name, data = group.id, type = "group")
                            readData(groupObject)
                        }
                        setGroupStyle(groupTitle)
                        findViewById<LinearLayout>(R.id.esoGroups).addView(groupTitle)
                    }
                }
                if (foundTerms.isNotEmpty()) {
                    findViewById<LinearLayout>(R.id.esoTerms).visibility = LinearLayout.VISIBLE
                    findViewById<TextView>(R.id.textViewTermsTitle).visibility = TextView.VISIBLE
                    for (term in foundTerms) {
                        val termTitle = TextView(this@ActivityESO)
                        termTitle.text = decodeESOText(term.name)
                        termTitle.setOnClickListener {
                            ServiceHub.esoStack.add(o)
                            val termObject = ESODataObject(esoId!!, term.name, data = term.id, type = "term")
                            readData(termObject)
                        }
                        setTermStyle(termTitle)
                        findViewById<LinearLayout>(R.id.esoTerms).addView(termTitle)
                    }
                }
            }
        }
        // Set after the branches, so a search submitted from this screen pushes the object just
        // rendered.
        current = o
        // Runs after all fields are built, so every image job from this pass is loaded by one
        // task.
        asyncLoadImages()
    }

    /**
     * For each field id, the reader is queried twice: once with type "field" for the name and
     * kind, and, for text, once with type "data" for the content. A field type other than text,
     * image or document gets only its title.
     */
    private fun createFields(o: ESODataObject, reader: IESOReader, esoId: String) {
        findViewById<LinearLayout>(R.id.esoData).visibility = LinearLayout.VISIBLE
        for (fieldId in o.daughterFields) {
            val field = reader.readESODaughters(ESODataObject(esoId, type = "field", data = fieldId)).first()
            val fieldName = Uri.decode(field.name)
            // Unnamed fields are shown without a title
            if (fieldName != "Безымянное поле") {
                val fieldTitle = TextView(this@ActivityESO)
                // If decodeESOText throws on the name, the raw URI-decoded name is shown instead.
                try {
                    fieldTitle.text = decodeESOText(fieldName)
                } catch (e: Exception) {
                    fieldTitle.text = fieldName
                }
                TextViewCompat.setTextAppearance(fieldTitle, android.R.style.TextAppearance_Medium)
                findViewById<LinearLayout>(R.id.esoData).addView(fieldTitle)
            }
            val dataParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            // A 20-pixel bottom margin separates each field's content from the next field.
            dataParams.setMargins(0, 0, 0, 20)
            when (field.type) {
                "text" -> {
                    val fieldData = TextView(this@ActivityESO)
                    fieldData.text = decodeESOText(reader.readESODaughters(ESODataObject(esoId, type = "data", data = fieldId)).first().data)
                    TextViewCompat.setTextAppearance(fieldData, android.R.style.TextAppearance_Small)
                    fieldData.layoutParams = dataParams
                    fieldData.setTextIsSelectable(true)
                    findViewById<LinearLayout>(R.id.esoData).addView(fieldData)
                }
                "image" -> {
                    val fieldData = ImageView(this@ActivityESO)
                    fieldData.adjustViewBounds = true
                    fieldData.layoutParams = dataParams
                    // A runtime-generated id gives each dynamically created ImageView its own id.
                    fieldData.id = View.generateViewId()
                    val pb = ProgressBar(this@ActivityESO, null, android.R.attr.progressBarStyleSmall)
                    useImage(field, fieldData, esoId, fieldData.id, pb)
                    // The progress bar is added before the image, so it appears above the image
                    // while loading.
                    findViewById<LinearLayout>(R.id.esoData).addView(pb)
                    findViewById<LinearLayout>(R.id.esoData).addView(fieldData)
                }
                "document" -> {
                    val fieldData = Button(this@ActivityESO)
                    // The closing quote is appended before Uri.decode runs, so it passes through
                    // decoding together with the name.
                    fieldData.text = "Открыть документ \"" + Uri.decode("${field.name}\"")
                    fieldData.setOnClickListener { openFile(field) }
                    fieldData.layoutParams = dataParams
                    findViewById<LinearLayout>(R.id.esoData).addView(fieldData)
                }
            }
        }
    }

    /**
     * Network mode: a preview of field.cache is displayed, and tapping opens a preview URL of
     * field.original in a browser. Memory mode: the reader is queried for the cover and original
     * file paths, and the cover is shown. In both modes the image is either queued for the async
     * task or decoded here, depending on ServiceHub.loadImagesAsync. With any other reader the
     * progress bar stays visible and no image is set.
     */
    private fun useImage(field: ESODataObject, fieldData: ImageView, esoId: String, imageId: Int, bar: ProgressBar) {
        val imageParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        imageParams.setMargins(0, 10, 0, 0)
        imageParams.gravity = Gravity.START
        bar.layoutParams = imageParams
        bar.visibility = View.VISIBLE
        if (ServiceHub.reader is ESONetworkReader) {
            val viewUrl = field.cache
            val targetUrl = ESONetworkReader.getESOPreviewUrl(field.original)
            val previewUrl = ESONetworkReader.getESOPreviewUrl(viewUrl)
            fieldData.setOnClickListener {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
                startActivity(browserIntent)
            }
            if (ServiceHub.loadImagesAsync) {
                // Queued only; the bar stays visible until the loader's progress callback hides
                // it.
                asyncImages.add(ImageLoadInfo(previewUrl, fieldData, bar, null))
            } else {
                bar.visibility = View.GONE
                // This path fetches the bitmap on the calling thread.
                val bitmap = getBitmapFromESOUrl(previewUrl)
                fieldData.setImageBitmap(bitmap)
            }
        } else if (ServiceHub.reader is ESOMemoryReader) {
            val reader = ServiceHub.reader
            val imagePathCover = reader.readESODaughters(ESODataObject(esoId, type = "cover", data = field.id, extension = field.extension)).first().data
            val imagePathOriginal = reader.readESODaughters(ESODataObject(esoId, type = "original", data = field.id, extension = field.extension)).first().data
            fieldData.setOnClickListener {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val uri: Uri = Uri.fromFile(File(imagePathOriginal))
                intent.setDataAndType(uri, "image/*")
                startActivity(intent)
            }
            if (ServiceHub.loadImagesAsync) {
                asyncImages.add(ImageLoadInfo(imagePathCover, fieldData, bar, null))
            } else {
                bar.visibility = View.GONE
                val options = BitmapFactory.Options()
                if (ServiceHub.useImageCompression) {
                    // An inSampleSize of 8 divides each dimension by 8. For example, a 4000×3000
                    // cover decodes to 500×375, which is 1/64 of the pixels.
                    options.inSampleSize = 8
                }
                val bitmap = BitmapFactory.decodeFile(imagePathCover, options)
                fieldData.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Does nothing when async loading is off or when the pass queued no images. In that case
     * loadImagesTask keeps its old value.
     */
    private fun asyncLoadImages() {
        if (ServiceHub.loadImagesAsync) {
            if (asyncImages.size > 0) {
                val task = LoadImagesTask(object : LoadImagesTask.LoadImagesListener {
                    override fun onProgressUpdate(progress: ImageLoadInfo) {
                        val imageView = progress.imageView
                        val bitmap = progress.bitmap
                        // A null bitmap means the load failed for that image, and the bundled
                        // loading_thumb drawable is shown instead.
                        imageView.setImageBitmap(bitmap ?: BitmapFactory.decodeResource(resources, R.drawable.loading_thumb))
                        progress.progressBar.visibility = View.GONE
                    }

                    override fun onDownloadComplete() {
                        loadImagesTask = null
                    }

                    override fun onDownloadFailure(error: String?) {
                        Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show()
                    }
                }).also { loadImagesTask = it }
                // toList() passes a snapshot, so the next readData clearing asyncImages does not
                // change the list the task is working on.
                task.execute(asyncImages.toList())
            }
        }
    }

    /**
     * Network mode sends the preview URL of the original to a browser. Memory mode builds the
     * local path dir/data/<cid>/document-<last segment of original>. For example, an original of
     * "x/y/report.pdf" gives "document-report.pdf". It then offers a chooser for that file.
     */
    fun openFile(fieldObject: ESODataObject) {
        if (ServiceHub.reader is ESONetworkReader) {
            val targetUrl = ESONetworkReader.getESOPreviewUrl(fieldObject.original)
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))
            startActivity(browserIntent)
        } else if (ServiceHub.reader is ESOMemoryReader) {
            val dir = ESOMemoryReader.getTargetStorageDir(applicationContext)
            val esoId = intent.getStringExtra("cid")
            val documentName = "document-" + fieldObject.original.split('/').last()
            val extension = fieldObject.extension
            val documentFile = File("$dir/data/$esoId/$documentName")
            val target = Intent(Intent.ACTION_VIEW)
            // The MIME type comes from the extension. If the extension is not known to
            // MimeTypeMap, the type is null.
            target.setDataAndType(Uri.fromFile(documentFile), documentType(extension))
            // With NO_HISTORY, the viewer is not kept in the task once the user leaves it.
            target.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            val intent = Intent.createChooser(target, "Открыть документ")
            try {
                // If no app can open the document, the ActivityNotFoundException is caught and
                // nothing is shown.
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Lowercases the extension before the lookup, so "PDF" and "pdf" both give the same type.
     */
    private fun documentType(extension: String): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        // The cast assumes menu_main has a search_bar item with a SearchView action view.
        val searchView = menu?.findItem(R.id.search_bar)?.actionView as SearchView
        // Refresh is hidden on this screen, and help is disabled while there is no connection.
        menu?.findItem(R.id.action_refresh)?.isVisible = false
        if (!ServiceHub.hasConnection()) {
            menu?.findItem(R.id.action_help)?.isEnabled = false
        }
        // Removing the width cap lets the expanded search field fill the toolbar.
        searchView.maxWidth = Int.MAX_VALUE
        searchView.setPadding(-20, 0, 0, 0)
        searchView.setOnSearchClickListener { }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Pushes the current screen so a back press after the results returns to it.
                current?.let { ServiceHub.esoStack.add(it) }
                val esoId = intent.getStringExtra("cid")
                val searchObject = ESODataObject(esoId!!, type = "search", data = query)
                readData(searchObject)
                // Returning false leaves the default SearchView handling of the submit in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Group links use large blue text that turns gold while pressed. ColorStateList picks the
     * first matching state, so pressed wins over focused and enabled.
     */
    private fun setGroupStyle(view: TextView) {
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Large)
        val groupParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        groupParams.setMargins(0, 0, 0, 20)
        view.layoutParams = groupParams
        view.setTextColor(Color.BLUE)
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(Color.rgb(255, 215, 0), Color.BLUE, Color.BLUE)
        val list = ColorStateList(states, colors)
        view.setTextColor(list)
        view.isClickable = true
    }

    /**
     * Term links use the same layout and gold pressed color as groups, but their normal color is a
     * dark red-brown instead of blue, which tells the two kinds of link apart.
     */
    private fun setTermStyle(view: TextView) {
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Large)
        val termParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        termParams.setMargins(0, 0, 0, 20)
        view.layoutParams = termParams
        view.setTextColor(Color.rgb(130, 35, 0))
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_enabled))
        val colors = intArrayOf(Color.rgb(255, 215, 0), Color.rgb(130, 35, 0), Color.rgb(130, 35, 0))
        val list = ColorStateList(states, colors)
        view.setTextColor(list)
        view.isClickable = true
    }
}
