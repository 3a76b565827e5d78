/*
 * Contract for loading an ESO list, a manifest, child objects and search matches.
 */
package com.valdazo.eso_mobile.models

interface IESOReader {
    fun readESOList(): Array<ESODataObject>
    fun readESOManifest(o: ESODataObject): ESODataObject
    fun readESODaughters(o: ESODataObject): Array<ESODataObject>
    fun searchESO(search: ESODataObject): Array<ESODataObject>
}
