/*
 * Server addresses for ESO data, the home page, the app package, its version file, the cache
 * server and the help document.
 */
package com.valdazo.eso_mobile.models

const val ESO_NETWORK_ADDRESS = "http://reference-server.example/eso/data"

const val ESO_NETWORK_ADDRESS_HOME = "http://reference-server.example/eso/"

const val ESO_NETWORK_ADDRESS_APP = "http://reference-server.example/eso/eso-mobile.apk"

const val ESO_NETWORK_ADDRESS_VERSION = "http://reference-server.example/eso/eso-version.txt"

const val ESO_CACHE_SERVER = "http://reference-server.example/_cache"

const val ESO_NETWORK_ADDRESS_HELP = "http://reference-server.example/eso/eso-readme.pdf"
