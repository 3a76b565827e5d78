/*
 * Serves a fixed, hard-coded tree of catalog data through the IESOReader interface, and nothing is
 * read from outside the class. Browsing goes through readESODaughters, one level per call. A
 * "catalog" parent yields two root groups. A group id yields one object listing its subgroup and
 * term ids. A term id yields one object listing three field ids, and a field id yields one object
 * holding a text, image or document payload. searchESO filters its own flat lists of groups and
 * terms by name, and no call changes any state, so results depend only on the argument.
 */
package com.valdazo.eso_mobile.dummy

import com.valdazo.eso_mobile.models.ESODataObject
import com.valdazo.eso_mobile.models.IESOReader
import java.util.Locale

//Заглушка для тестирования
class ESODummyReader: IESOReader {
    //тестовый текст
    private val dummyText =
        "%3Cfont%20color%3D%22%23990000%22%3E%D0%9F%D0%BE%D1%80%D0%BE%D0%B4%D0%B0%3C%2Ffont%3E%20%D1%81%20%D1%85%D0%BE%D1%80%D0%BE%D1%88%D0%BE%20%D1%80%D0%B0%D0%B7%D0%BB%D0%B8%D1%87%D0%B8%D0%BC%D1%8B%D0%BC%D0%B8%20%3Cb%20id%3D%22yui_3_15_0_1_1601325574451_3097%22%3E%D0%BA%D0%B2%D0%B0%D1%80%D1%86%D0%B5%D0%BC%20%3C%2Fb%3E%28%D1%81%D0%B5%D1%80%D1%8B%D0%BC%29%2C%20%D1%80%D0%BE%D0%B7%D0%BE%D0%B2%D0%B0%D1%82%D1%8B%D0%BC%20%D0%BA%D0%B0%D0%BB%D0%B8%D0%B5%D0%B2%D1%8B%D0%BC%20%D0%BF%D0%BE%D0%BB%D0%B5%D0%B2%D1%8B%D0%BC%20%D1%88%D0%BF%D0%B0%D1%82%D0%BE%D0%BC%2C%20%D1%81%D0%B2%D0%B5%D1%82%D0%BB%D0%BE-%D1%81%D0%B5%D1%80%D1%8B%D0%BC%20%D0%BF%D0%BB%D0%B0%D0%B3%D0%B8%D0%BE%D0%BA%D0%BB%D0%B0%D0%B7%D0%BE%D0%BC%20%D0%B8%20%D1%82%D0%B5%D0%BC%D0%BD%D1%8B%D0%BC%D0%B8%20%D1%82%D0%B0%D0%B1%D0%BB%D0%B8%D1%87%D0%BA%D0%B0%D0%BC%D0%B8%20%D0%B1%D0%B8%D0%BE%D1%82%D0%B8%D1%82%D0%B0.%20%3Ci%20id%3D%22yui_3_15_0_1_1601325574451_2720%22%3E%D0%A1%D1%82%D1%80%D1%83%D0%BA%D1%82%D1%83%D1%80%D0%B0%20%D1%81%D1%80%D0%B5%D0%B4%D0%BD%D0%B5%D0%B7%D0%B5%D1%80%D0%BD%D0%B8%D1%81%D1%82%D0%B0%D1%8F%3C%2Fi%3E.%20%3Cu%3E%D0%A2%D0%B5%D0%BA%D1%81%D1%82%D1%83%D1%80%D0%B0%20%D0%BC%D0%B0%D1%81%D1%81%D0%B8%D0%B2%D0%BD%D0%B0%D1%8F%3C%2Fu%3E."
    //тестовое изображение
    private val dummyImage =
        "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAABmJLR0QA/wD/AP+gvaeTAAAImUlEQVR4nO2cbXAVVxnHf8/ZGxII0CLhJQzT8lLoAGpbMIBVMKmoJQQdyoRaqkw/Ocx0aJ2xyksgxuGtOOj0RWztp2IhFag4U0LQDi1VaCEkYykzYMHSgoEGCNBICdwkd/fi6Ww2tntoPE3sNZbLbtl2wG8d+yMsZcHn5RitvwIA7RJzhqtyljhmO6J1AP4QCoC9KHu1HqrJuTXEvN/G9GPAhMDzFy1uBo6L80zHUGoe93dpitRUV9zXdqKFWT83FxBah/ATId9vPK/r6a9T+ZSrTzmM/3nF7ok2KVGQ8SpGgo2gvAu6Wot6RdWuK73LTQdcGLFhZ+44o97tt1wlV4bAoe0F2W3Zi+7KfT+yygFa3lg7EspagzCF1I5qB9djOquutdmY/8bcRxtYpCl8VGA+MJL1z8nfXrSn+mpsGrsUWLa/brKIz3La7AQ0Cuxxhu2Osql/NH/vJtRfojvKeXLo0DZEShHtRhtK5PF34GEfew+gOcvOqP2+TNefx7X1VYg+oMgX4Fj4fBqmwef1vi2e6aeOhFERPuW9zQwoVykUpt2zbWbii9j1RqlScypWLJhyGyzvmDR1/KTPnyV13OLY9Qx0tc6AYzVz5iyiux8ZLZzJhQGcMME6FcWB+sXBF7T+APxnHWr988dhjqQSY/fibdxqsR4GZTiIxFkCyUYAjetptE9cGOEZOiqrbZukwFhjrGHvZouW1O1V0XW6rs6GiYuJVBzmPztvTGzv+sAg/ACYRQM2TgOtVloc7wD4V0PZBVJgMMrmlm/XcohW1W2wjz9UfO3/JGPMjnPhshJ5BdCyJZsMAy5ZTTvDbtzyFcuNouTHBdyaJUXE9PbvuvajJ9DPgpiXhWJk3IJ6XE3hFcVix8i9m3oDVP72nmWBOsMLOhVdWf8f1uHidQKO74H/xNCaeDFDJ+F7gJsT9Axg8GmAcb2L/z6h4yxB4nIIyko64qfGShgAXu0X9y/RZKM8CAwFanW40xvuyv2kMexqLaHNyvOinTf2JYNYDuVYbU4bsY0LhIQb1Okeudbmm4CSq86S06rVU4qRuwLbpDXQM/rWciffl5Y9mc66lT6rhfCMIAwbkN/HU+M0MzP+0q0saZOqWQanEcjMFfe7gAxTkneWxYZXkmGxWlgRDrtXGU+P/fL3BByhMNZ5v+/iCvLNMLKjzK1xomTJkHwPzz/kWz9dEypf6HPAzXCiZUHjI13i+GtA/94yf4ULJoF7+/feDzwZo4G8dZx6/j0J8NaAxXuBnuFDScOELvsbz1YD9n47xM1woqWm429d4vhnQGC+gprHIr3ChZfvRe2m44N9+x40BXWb7GuMFrD3yCG2aze9tBEOLncPqvTNvZELKn0ZzMWLyBOizdGwybLXaGi4OzNnfNJqaxqJbYvCTnL54G4t3/pApQ95nfOFhhvQ+3WoZO1k914AwL9VYntctC1bWzRXVF7y294ugckFXoTJ33e++8XsvTdN4BthRRjSJcTyPhWcDLDs6E0jipRricluvDaPqiCt4qYZI4tmAqDriCl6qIZJ4NiCqjriMp2qIJOluxKK7IM0xSMuAqDoCvFZDJEnLgKg6wns1RJI0p6CoOsJrNUSSdJ8Bt7wBpLEHgDQNcIxED+EgH8JROoK00hCQpgFROiK9NASkaUCUjkgvDQFpGhClI9JLQ4BPbxIuWLm/j2gi5phEf1EpNI4OVpFRoKNBRtP+un9GXubK4HmAAxwVOKjoAVE+cETrY3DSmNjploQkKl+YdN3yuFTISiFJRUVdj3iujAJ7gqh8nfbXSAf7EdtHA44L/F1hF5iaHm09Pnjppa9c9Ct4VwRWybN4ac1Qx5hJjpESUacUpL+XOGkYcAqoFthh2brz5RdLjnoNlA6hKaWa//TeMaKmTFSnA/eTYt9cGnAQdItRqob1L363okIcL331k9AY0JmfrdozOJYwM1WknBuYkYIBBxHdZInzytrnv3nEz376QSgN6MzipTVDbct6WFTnqDDq2t+7MOAgyB9itrMhqKklVUJvQGcWrqibIMocFZ1Nx6dqOhnQhFDpiFlb+fzkvYF10iU3lQFJKirqerR000eAufUnmhGRF7u35r+ajVVLREREREREREREREREuvwX+cbYMBvHF60AAAAASUVORK5CYII="

    //заглушечные расширения моделей
    private val dummyImageManifest = "data:image/png;base64"
    /**
     * The document fields pair this manifest with a plain file name such as "document 0-1-1-3.pdf"
     * in data, not encoded content. Text fields get no manifest at all, so a consumer cannot
     * assume manifest is set for every field type.
     */
    private val dummyDocumentManifest = "data:application/gzip;base64"

    /**
     * Only readESODaughters and searchESO return data in this reader; this method and
     * readESOManifest both throw.
     */
    override fun readESOList(): Array<ESODataObject> {
        // NotImplementedError is a Kotlin Error, not an Exception, so a catch (e: Exception)
        // around the call will not stop it.
        throw NotImplementedError()
    }

    /**
     * Any manifest lookup fails here as well. Manifest strings are instead attached directly to
     * the image and document field objects that readESODaughters returns.
     */
    override fun readESOManifest(eso: ESODataObject): ESODataObject {
        // Throws on every call, whatever eso holds.
        throw NotImplementedError()
    }

    /**
     * Picks the children by parent.type first and then by parent.data. Each non-empty result is a
     * one-element array, except the catalog level, which returns two groups. For example, type
     * "term" with data "0-2-3*" returns one object whose fields are "0-2-3-1^" to "0-2-3-3^".
     * Passing "0-2-3-2^" with type "field" then returns the image field. The ids follow fixed
     * suffixes: group ids carry none, term ids end in "*" and field ids end in "^". Inside a group
     * object, groups lines up index by index with groupsNames, and terms with termsNames. For
     * "0-2", that gives 2 subgroups and 3 terms.
     */
    override fun readESODaughters(parent: ESODataObject): Array<ESODataObject> {
        // Each matched branch returns from inside its own when. A type matching none of "catalog",
        // "group", "term" or "field" falls out of this when to the empty return below. Within a
        // matched type, any unlisted data value hits that branch's else and also yields an empty
        // array. That includes the subgroup ids like "0-1-1" listed in the group objects, and
        // search-only term ids such as "0-1-5*".
        when (parent.type) {
            "catalog" ->
                return arrayOf(
                    ESODataObject(
                        "0-1",
                        "Корневой раздел 0-1",
                        type = "group"
                    ),
                    ESODataObject(
                        "0-2",
                        "Корневой раздел 0-2",
                        type = "group"
                    )
                )
            "group" ->
                return when (parent.data) {
                    "0-1" -> arrayOf(
                        ESODataObject(
                            "0-1",
                            daughterGroups = arrayOf(
                                "0-1-1",
                                "0-1-2"
                            ),
                            daughterGroupsNames = arrayOf(
                                "Подраздел 0-1-1",
                                "Подраздел 0-1-2"
                            ),
                            daughterTerms = arrayOf(
                                "0-1-1*",
                                "0-1-2*"
                            ),
                            daughterTermsNames = arrayOf(
                                "Термин 0-1",
                                "Термин 0-2"
                            )
                        )
                    )
                    "0-2" -> arrayOf(
                        ESODataObject(
                            "0-2",
                            daughterGroups = arrayOf(
                                "0-2-1",
                                "0-2-2"
                            ),
                            daughterGroupsNames = arrayOf(
                                "Подраздел 0-2-1",
                                "Подраздел 0-2-2"
                            ),
                            daughterTerms = arrayOf(
                                "0-2-1*",
                                "0-2-2*",
                                "0-2-3*"
                            ),
                            daughterTermsNames = arrayOf(
                                "Термин 0-1",
                                "Термин 0-2",
                                "Термин 0-3"
                            )
                        )
                    )
                    else -> arrayOf()
                }
            "term" ->
                return when (parent.data) {
                    "0-1-1*" -> arrayOf(
                        ESODataObject(
                            "0-1-1*",
                            daughterFields = arrayOf(
                                "0-1-1-1^",
                                "0-1-1-2^",
                                "0-1-1-3^"
                            )
                        )
                    )
                    "0-1-2*" -> arrayOf(
                        ESODataObject(
                            "0-1-2*",
                            daughterFields = arrayOf(
                                "0-1-2-1^",
                                "0-1-2-2^",
                                "0-1-2-3^"
                            )
                        )
                    )
                    "0-2-1*" -> arrayOf(
                        ESODataObject(
                            "0-2-1*",
                            daughterFields = arrayOf(
                                "0-2-1-1^",
                                "0-2-1-2^",
                                "0-2-1-3^"
                            )
                        )
                    )
                    "0-2-2*" -> arrayOf(
                        ESODataObject(
                            "0-2-2*", daughterFields = arrayOf(
                                "0-2-2-1^",
                                "0-2-2-2^",
                                "0-2-2-3^"
                            )
                        )
                    )
                    "0-2-3*" -> arrayOf(
                        ESODataObject(
                            "0-2-3*", daughterFields = arrayOf(
                                "0-2-3-1^",
                                "0-2-3-2^",
                                "0-2-3-3^"
                            )
                        )
                    )
                    else -> arrayOf()
                }
            "field" ->
                return when (parent.data) {
                    "0-1-1-1^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-1-1",
                            type = "text",
                            data = dummyText
                        )
                    )
                    "0-1-1-2^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-1-2",
                            manifest = arrayOf(dummyImageManifest),
                            type = "image",
                            data = dummyImage
                        )
                    )
                    "0-1-1-3^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-1-3",
                            manifest = arrayOf(dummyDocumentManifest),
                            type = "document",
                            data = "document 0-1-1-3.pdf"
                        )
                    )
                    "0-1-2-1^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-2-1",
                            type = "text",
                            data = dummyText
                        )
                    )
                    "0-1-2-2^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-2-2",
                            manifest = arrayOf(dummyImageManifest),
                            type = "image",
                            data = dummyImage
                        )
                    )
                    "0-1-2-3^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-1-2-3",
                            manifest = arrayOf(dummyDocumentManifest),
                            type = "document",
                            data = "document 0-1-2-3.pdf"
                        )
                    )
                    "0-2-1-1^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-1-1",
                            type = "text",
                            data = dummyText
                        )
                    )
                    "0-2-1-2^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-1-2",
                            manifest = arrayOf(dummyImageManifest),
                            type = "image",
                            data = dummyImage
                        )
                    )
                    "0-2-1-3^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-1-3",
                            manifest = arrayOf(dummyDocumentManifest),
                            type = "document",
                            data = "document 0-2-1-3.pdf"
                        )
                    )
                    "0-2-2-1^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-2-1",
                            type = "text",
                            data = dummyText
                        )
                    )
                    "0-2-2-2^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-2-2",
                            manifest = arrayOf(dummyImageManifest),
                            type = "image",
                            data = dummyImage
                        )
                    )
                    "0-2-2-3^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-2-3",
                            manifest = arrayOf(dummyDocumentManifest),
                            type = "document",
                            data = "document 0-2-2-3.pdf"
                        )
                    )
                    "0-2-3-1^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-3-1",
                            type = "text",
                            data = dummyText
                        )
                    )
                    "0-2-3-2^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-3-2",
                            manifest = arrayOf(dummyImageManifest),
                            type = "image",
                            data = dummyImage
                        )
                    )
                    "0-2-3-3^" -> arrayOf(
                        ESODataObject(
                            name = "Поле 0-2-3-3",
                            manifest = arrayOf(dummyDocumentManifest),
                            type = "document",
                            data = "document 0-2-3-3.pdf"
                        )
                    )
                    else -> arrayOf()
                }
        }

        // Reached only for an unknown parent.type. The type comparison is exact and
        // case-sensitive, so "Group" lands here too.
        return arrayOf()
    }

    /**
     * Matches search.data as a case-insensitive substring of each candidate's name. Both sides are
     * uppercased with the device's default locale, so letter case folding follows that locale's
     * rules. Matching groups come first, then matching terms, each in declaration order. For
     * example, data "0-1" matches "Корневой раздел 0-1", "Подраздел 0-1-1" and "Подраздел 0-1-2",
     * plus "Термин 0-1", giving 4 results. Empty data is contained in every name, so it returns
     * all 6 groups and all 9 terms. Only names are searched, never ids.
     */
    override fun searchESO(search: ESODataObject): Array<ESODataObject> {
        // Starts empty, and each plus below builds a new array one element longer. With no
        // matches, the empty array is returned as is.
        var found = arrayOf<ESODataObject>()
        //тестовые поиск по группам и терминам
        val dummyGroups = arrayOf(
            ESODataObject(
                "0-1",
                "Корневой раздел 0-1",
                type = "group"
            ),
            ESODataObject(
                "0-2",
                "Корневой раздел 0-2",
                type = "group"
            ),
            ESODataObject(
                "0-1-1",
                "Подраздел 0-1-1",
                type = "group"
            ),
            ESODataObject(
                "0-1-2",
                "Подраздел 0-1-2",
                type = "group"
            ),
            ESODataObject(
                "0-2-1",
                "Подраздел 0-2-1",
                type = "group"
            ),
            ESODataObject(
                "0-2-2",
                "Подраздел 0-2-2",
                type = "group"
            )
        ).filter { it.name.uppercase(Locale.getDefault()).contains(search.data.uppercase(Locale.getDefault())) }
        // The same filter as for groups, applied to a separate term list. Its order is kept
        // exactly, so "Термин 0-6" is returned before "Термин 0-5". Only "0-1-1*" and "0-1-2*"
        // here also exist as term entries in readESODaughters. Opening any other found term there
        // gives an empty array.
        val dummyTerms = arrayOf(
            ESODataObject(
                "0-1-1*",
                "Термин 0-1",
                type = "term"
            ),
            ESODataObject(
                "0-1-2*",
                "Термин 0-2",
                type = "term"
            ),
            ESODataObject(
                "0-1-3*",
                "Термин 0-3",
                type = "term"
            ),
            ESODataObject(
                "0-1-4*",
                "Термин 0-4",
                type = "term"
            ),
            ESODataObject(
                "0-1-6*",
                "Термин 0-6",
                type = "term"
            ),
            ESODataObject(
                "0-1-5*",
                "Термин 0-5",
                type = "term"
            ),
            ESODataObject(
                "0-1-7*",
                "Термин 0-7",
                type = "term"
            ),
            ESODataObject(
                "0-1-8*",
                "Термин 0-8",
                type = "term"
            ),
            ESODataObject(
                "0-1-9*",
                "Термин 0-9",
                type = "term"
            )
        ).filter { it.name.uppercase(Locale.getDefault()).contains(search.data.uppercase(Locale.getDefault())) }

        // Groups are appended first, which puts every matching group ahead of every matching term
        // in the result.
        for (n in dummyGroups) {
            // plus copies the whole array each time, so building n results copies on the order of
            // n squared elements. That is negligible for these at most 15 items.
            found = found.plus(n)
        }

        // Terms follow the groups in their filtered order, with no deduplication or sorting.
        for (n in dummyTerms) {
            // Same copying append as for the groups, with found reassigned to the longer array.
            found = found.plus(n)
        }

        // The caller receives a new array on every call, so changing it has no effect on later
        // searches.
        return found
    }
}
