/*
 * Holds one catalog entry as mutable string fields plus parallel arrays of daughter ids, names and
 * types, and renders it as a text block. export writes fixed key:value lines in a set order
 * between a start marker and an end marker, joining each array with a separator token.
 */
package com.valdazo.eso_mobile.models

class ESODataObject (

    var Id: String = "",
    var Name: String = "",
    var Manifest: Array<String> = arrayOf(),

    var DaughterGroups: Array<String> = arrayOf(),
    var DaughterGroupsNames: Array<String> = arrayOf(),
    var DaughterTerms: Array<String> = arrayOf(),
    var DaughterTermsNames: Array<String> = arrayOf(),
    var DaughterFields: Array<String> = arrayOf(),
    var DaughterFieldsNames: Array<String> = arrayOf(),
    var DaughterFieldsTypes: Array<String> = arrayOf(),

    var Type: String = "",
    var Data: String = "",

    var Cache: String = "",
    var Extension: String = "",
    var Original: String = ""

 ) {
 /**
  * Each array becomes a single line with its items joined by the separator, so an empty array
  * leaves nothing after the colon. For example, a Manifest holding a and b gives
  * manifest:a<--!-->b. Lines are joined with newlines.
  */
 fun export() : String {
        val o1 = ArrayList<String>()
        o1.add("<--in")
        o1.add("id:"+this.Id)
        o1.add("name:"+this.Name)
        o1.add("manifest:"+this.Manifest.joinToString("<--!-->"))

        o1.add("daughterGroups:"+this.DaughterGroups.joinToString("<--!-->"))
        o1.add("daughterGroupsNames:"+this.DaughterGroupsNames.joinToString("<--!-->"))
        o1.add("daughterTerms:"+this.DaughterTerms.joinToString("<--!-->"))
        o1.add("daughterTermsNames:"+this.DaughterTermsNames.joinToString("<--!-->"))
        o1.add("daughterFields:"+this.DaughterFields.joinToString("<--!-->"))
        o1.add("daughterFieldsNames:"+this.DaughterFieldsNames.joinToString("<--!-->"))
        o1.add("daughterFieldsTypes:"+this.DaughterFieldsTypes.joinToString("<--!-->"))

        o1.add("type:"+this.Type)
        o1.add("data:"+this.Data)

        o1.add("cache:"+this.Cache)
        o1.add("extension:"+this.Extension)
        o1.add("original:"+this.Original)
        o1.add("out-->")
     return o1.joinToString("\n")
    }

}
