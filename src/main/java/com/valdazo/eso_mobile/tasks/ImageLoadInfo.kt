/*
 * Holds an image source, its view and progress bar, and the decoded bitmap.
 */
package com.valdazo.eso_mobile.tasks

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.ProgressBar

class ImageLoadInfo(
    var imageUrl: String,
    var imageView: ImageView,
    var progressBar: ProgressBar,
    var bitmap: Bitmap?
)
