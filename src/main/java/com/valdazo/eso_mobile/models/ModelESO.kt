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

    var records = arrayListOf<ESODataObject>()
    for (line in dataArray) {
        // Tested before any key prefix, so a line holding the marker always opens a new record,
        // even if it also starts with a key.
        if (line.contains("<--in")) {
            records.add(ESODataObject())
        } else if (line.startsWith("id:")) {
            // Key lines write to records.last(), so a key line before the first marker throws
            // NoSuchElementException. A repeated key in one record keeps its last value.
            records.last().id = line.replaceFirst("id:", "").trim()
        } else if (line.startsWith("name:")) {
            records.last().name = line.replaceFirst("name:", "").trim()
        } else if (line.startsWith("manifest:")) {
            // Example: "manifest: a <--!--> b" becomes ["a", "b"], since each piece is trimmed
            // after the split.
            records.last().manifest = line.replaceFirst("manifest:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterGroups:")) {
            records.last().daughterGroups = line.replaceFirst("daughterGroups:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterGroupsNames:")) {
            records.last().daughterGroupsNames = line.replaceFirst("daughterGroupsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterTerms:")) {
            records.last().daughterTerms = line.replaceFirst("daughterTerms:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterTermsNames:")) {
            records.last().daughterTermsNames = line.replaceFirst("daughterTermsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFields:")) {
            records.last().daughterFields = line.replaceFirst("daughterFields:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFieldsNames:")) {
            records.last().daughterFieldsNames = line.replaceFirst("daughterFieldsNames:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("daughterFieldsTypes:")) {
            records.last().daughterFieldsTypes = line.replaceFirst("daughterFieldsTypes:", "").split(ESO_DELIMITER).map { it.trim() }.toTypedArray()
        } else if (line.startsWith("type:")) {
            records.last().type = line.replaceFirst("type:", "").trim()
        } else if (line.startsWith("data:")) {
            records.last().data = line.replaceFirst("data:", "").trim()
        } else if (line.startsWith("cache:")) {
            records.last().cache = line.replaceFirst("cache:", "").trim()
        } else if (line.startsWith("extension:")) {
            records.last().extension = line.replaceFirst("extension:", "").trim()
        } else if (line.startsWith("original:")) {
            records.last().original = line.replaceFirst("original:", "").trim()
        } else if (line.contains("out-->")) {
            // closing marker of an object, nothing to handle
        }
    }

    // Records come back in the order their opening markers appeared.
    return records.toTypedArray()
}
