/*
 * Holds one catalog entry as mutable string fields plus parallel arrays of daughter ids, names and
 * types, and renders it as a text block. export writes fixed key:value lines in a set order
 * between a start marker and an end marker, joining each array with a separator token.
 */
package com.valdazo.eso_mobile.models

class ESODataObject (

    var id: String = "",
    var name: String = "",
    var manifest: Array<String> = arrayOf(),

    var daughterGroups: Array<String> = arrayOf(),
    var daughterGroupsNames: Array<String> = arrayOf(),
    var daughterTerms: Array<String> = arrayOf(),
    var daughterTermsNames: Array<String> = arrayOf(),
    var daughterFields: Array<String> = arrayOf(),
    var daughterFieldsNames: Array<String> = arrayOf(),
    var daughterFieldsTypes: Array<String> = arrayOf(),

    var type: String = "",
    var data: String = "",

    var cache: String = "",
    var extension: String = "",
    var original: String = ""

 ) {
 /**
  * Each array becomes a single line with its items joined by the separator, so an empty array
  * leaves nothing after the colon. For example, a manifest holding a and b gives
  * manifest:a<--!-->b. Lines are joined with newlines.
  */
 fun export() : String {
        val o1 = ArrayList<String>()
        o1.add("<--in")
        o1.add("id:"+this.id)
        o1.add("name:"+this.name)
        o1.add("manifest:"+this.manifest.joinToString("<--!-->"))

        o1.add("daughterGroups:"+this.daughterGroups.joinToString("<--!-->"))
        o1.add("daughterGroupsNames:"+this.daughterGroupsNames.joinToString("<--!-->"))
        o1.add("daughterTerms:"+this.daughterTerms.joinToString("<--!-->"))
        o1.add("daughterTermsNames:"+this.daughterTermsNames.joinToString("<--!-->"))
        o1.add("daughterFields:"+this.daughterFields.joinToString("<--!-->"))
        o1.add("daughterFieldsNames:"+this.daughterFieldsNames.joinToString("<--!-->"))
        o1.add("daughterFieldsTypes:"+this.daughterFieldsTypes.joinToString("<--!-->"))

        o1.add("type:"+this.type)
        o1.add("data:"+this.data)

        o1.add("cache:"+this.cache)
        o1.add("extension:"+this.extension)
        o1.add("original:"+this.original)
        o1.add("out-->")
     return o1.joinToString("\n")
    }

}
