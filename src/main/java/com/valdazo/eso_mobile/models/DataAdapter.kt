/*
 * Fetches and decodes content for the app. Text is read over HTTP either through Fuel or through
 * HttpURLConnection, chosen by a ServiceHub flag, and is then turned into styled text by undoing
 * URL escapes and parsing HTML. Images come either from Base64 strings or are streamed from a URL
 * with optional downsampling. The blocking readers wait for their IO-dispatcher work to finish
 * before returning, so callers get the whole body or a fallback value.
 */
package com.valdazo.eso_mobile.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Spanned
import android.util.Base64
import androidx.core.text.HtmlCompat
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun decodeESOText(source: String): Spanned {
    // URL-decoding runs first, so '+' and %xx escapes become characters before the HTML parser
    // sees the markup; for example "%3Cb%3Ehi%3C%2Fb%3E" becomes a bold "hi".
    return HtmlCompat.fromHtml(URLDecoder.decode(source), HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun decodeESOImage(source: String): Bitmap? {
    val decodedString = Base64.decode(source, Base64.DEFAULT)
    // decodeByteArray yields null when the bytes are not a recognized image format, which is why
    // the return type is nullable.
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
}

suspend fun getAsyncWay(url: String): String {
    return withContext(Dispatchers.IO) {
        // Make request and suspend until the result is ready...
        val (_, response, result) = Fuel.get(url)
                .responseString()

        // On failure the response body bytes are turned into a String with the platform default
        // charset, so an error page's text comes back the same way as a successful body.
        return@withContext when (result) {
            is Result.Failure -> {
                // On failure the raw response body is returned
                val byteResp = response.data
                String(byteResp)

            }
            is Result.Success -> {
                result.get()
            }
        }
    }
}

fun readFromESOUrl(url: String): String {
    // The flag is read on every call, so changing it switches the HTTP client for the next
    // request.
    if(ServiceHub.enableNetworkOptimization) {
        return readFromESOUrlWithFuel(url)
    } else {
        return readFromESOUrlNative(url)
    }
}

fun readFromESOUrlWithFuel(url: String): String {
    var data: String = ""

    // runBlocking waits on join, so the calling thread blocks until the IO request finishes, and
    // data is only returned after that.
    runBlocking {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val (_, _, result) = url
                        .httpGet()
                        .responseString(Charsets.UTF_8)
                data = when (result) {
                    is Result.Failure -> {
                        // On an HTTP failure the exception message is returned in place of a body.
                        // An exception thrown inside the try leaves data at its initial value.
                        result.getException().localizedMessage
                    }
                    is Result.Success -> {
                        result.get()
                    }
                }
            } catch (ex: Exception) {
                // do nothing
            }
        }.join()
    }
    return data
}

fun readFromESOUrlFuelAlt(url: String): String {
    var t: String? = null

    val job = Job()
    val ioScope = CoroutineScope(Dispatchers.IO + job)
    runBlocking { ioScope.launch { t = getAsyncWay(url) }.join() }

    return t!!
}

fun readFromESOUrlAlt(url: String): String {
    val coroutineScope = CoroutineScope(Dispatchers.Main)
    coroutineScope.launch {
        withContext(Dispatchers.IO) {
        }
    }
    return ""
}

fun readFromESOUrlNative(url: String): String {
    var data: String = ""

    runBlocking {
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val url = URL(url)
            val c = url.openConnection() as HttpURLConnection
            val stream: InputStream = c.inputStream
            val br = BufferedReader(InputStreamReader(stream))

            br.use {
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // Each line gets a "\n" appended, including the last one, so a body of
                    // "a\r\nb" comes back as "a\nb\n".
                    data += line + "\n"
                }
            }
        } catch (ex: Exception) {
            // do nothing
        }

        }.join()
    }
    return data
}

fun combineESOUrl(vararg paths: String): String {
    // For example, combineESOUrl("host", "api", "x") gives "host/api/x". Slashes are not trimmed,
    // so the parts "host/" and "x" give "host//x".
    return paths.joinToString("/")
}

fun getBitmapFromESOUrl(imageUrl: String): Bitmap? {
    val url = URL(imageUrl)
    val connection = url.openConnection() as HttpURLConnection
    connection.setDoInput(true)
    connection.connect()
    val input: InputStream = connection.getInputStream()
    val options = BitmapFactory.Options()
    if(ServiceHub.useImageCompression) {
        // A sample size of 8 keeps one pixel in eight along each axis, so a 1600x1200 image
        // decodes to 200x150, which is 1/64 of the pixels.
        options.inSampleSize = 8 // resize value
    }
    // decodeStream returns null when the stream holds no decodable image.
    return input.use { BitmapFactory.decodeStream(it, null, options) }
}
