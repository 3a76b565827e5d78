/*
 * Parses a line-based text format into an array of ESODataObject records. The string overload
 * splits its input on newlines and hands the lines to the array overload, which does all the
 * parsing. A line containing the opening marker starts a new record, and each later "key:" line
 * sets one field on the most recent record. List fields hold several values joined by
 * ESO_DELIMITER.
 */
package com.valdazo.eso_mobile.models

const val ESO_CATALOG_TAG = "cid"
const val ESO_CATALOG_NAME = "cname"
const val ESO_DELIMITER = "<--!-->"

/**
 * Only '\n' is split on, so a trailing '\r' stays on each line; the trims on parsed values remove
 * it.
 */
fun importESO(dataString: String): Array<ESODataObject> {

    return importESO(dataString.split('\n').toTypedArray())

}

fun importESO(dataArray: Array<String>): Array<ESODataObject> {

    var oos = arrayListOf<ESODataObject>()
    for (line in dataArray) {
        // Tested before any key prefix, so a line holding the marker always opens a new record,
        // even if it also starts with a key.
        if (line.contains("<--in")) {
            oos.add(ESODataObject())
        } else if (line.startsWith("id:")) {
            // Key lines write to oos.last(), so a key line before the first marker throws
            // NoSuchElementException. A repeated key in one record keeps its last value.
            oos.last().id = line.replaceFirst("id:", "").trim()
        } else if (line.startsWith("name:")) {
            oos.last().name = line.replaceFirst("name:", "").trim()
        } else if (line.startsWith("manifest:")) {
            // Example: "manifest: a <--!--> b" becomes ["a", "b"], since each piece is trimmed
            // after the split.
            oos.last().manifest = line.replaceFirst("manifest:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterGroups:")) {
            oos.last().daughterGroups = line.replaceFirst("daughterGroups:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterGroupsNames:")) {
            oos.last().daughterGroupsNames = line.replaceFirst("daughterGroupsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterTerms:")) {
            oos.last().daughterTerms = line.replaceFirst("daughterTerms:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterTermsNames:")) {
            oos.last().daughterTermsNames = line.replaceFirst("daughterTermsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFields:")) {
            oos.last().daughterFields = line.replaceFirst("daughterFields:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFieldsNames:")) {
            oos.last().daughterFieldsNames = line.replaceFirst("daughterFieldsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFieldsTypes:")) {
            oos.last().daughterFieldsTypes = line.replaceFirst("daughterFieldsTypes:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("type:")) {
            oos.last().type = line.replaceFirst("type:", "").trim()
        } else if (line.startsWith("data:")) {
            oos.last().data = line.replaceFirst("data:", "").trim()
        } else if (line.startsWith("cache:")) {
            oos.last().cache = line.replaceFirst("cache:", "").trim()
        } else if (line.startsWith("extension:")) {
            oos.last().extension = line.replaceFirst("extension:", "").trim()
        } else if (line.startsWith("original:")) {
            oos.last().original = line.replaceFirst("original:", "").trim()
        } else if (line.contains("out-->")) {
            // closing marker of an object, nothing to handle
        }
    }

    // Records come back in the order their opening markers appeared.
    return oos.toTypedArray()
}
