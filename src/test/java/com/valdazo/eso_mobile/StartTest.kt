/*
 * Checks where ServiceHub.initialize takes the list of ESOs from. With nothing stored, the list
 * comes from the server, the served file is saved under the app's storage and a toast is shown. A
 * stored list is kept unless settings.txt has updateListOnStart:1. Without a network the bundled
 * default is used, and a stored list that should be updated is kept with a warning toast.
 */
package com.valdazo.eso_mobile

import com.valdazo.eso_mobile.models.ServiceHub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val storage get() = Stand.app.getExternalFilesDir(null)!!

    /**
     * Only the reset: each test prepares files or the network itself before calling initialize.
     */
    @Before
    fun setUp() = Stand.reset()

    @Test
    fun listComesFromServerAndIsStored() {
        ServiceHub.initialize(Stand.app)
        assertEquals(listOf("geo", "test"), ServiceHub.esoList.map { it.id })
        assertEquals("Описания горных пород с иллюстрациями и паспортами образцов", ServiceHub.esoList[0].data)
        // The stored copy is the served file's text, unchanged.
        assertEquals(File(Stand.www, "reference.example/eso/data/eso-list.txt").readText(), File(storage, "eso-list.txt").readText())
        assertEquals("Список доступных ЭСО актуализирован", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedListIsKeptUnlessSettingsAskForUpdate() {
        File(storage, "eso-list.txt").writeText("<--in\nid:kept\nname:Сохранённый\nout-->")
        ServiceHub.initialize(Stand.app)
        // With no settings file, the stored one-entry list is used and the server is not asked.
        assertEquals(listOf("kept"), ServiceHub.esoList.map { it.id })

        File(storage, "settings.txt").writeText("updateListOnStart:1")
        // The same stored list is now replaced by the server's, because the setting asks for an
        // update.
        ServiceHub.initialize(Stand.app)
        assertEquals(listOf("geo", "test"), ServiceHub.esoList.map { it.id })
    }

    @Test
    fun bundledDefaultWithoutConnection() {
        Stand.network(null)
        ServiceHub.initialize(Stand.app)
        assertEquals(listOf("geo", "test"), ServiceHub.esoList.map { it.id })
        // This description differs from the server's one in the first test, which shows the list
        // did not come from the served file.
        assertEquals("Описания горных пород и минералов с иллюстрациями", ServiceHub.esoList[0].data)
        // A first load without a connection shows no toast at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // a stored list that should have been updated is kept, with a warning
        File(storage, "settings.txt").writeText("updateListOnStart:1")
        File(storage, "eso-list.txt").writeText("<--in\nid:kept\nout-->")
        ServiceHub.initialize(Stand.app)
        assertEquals(listOf("kept"), ServiceHub.esoList.map { it.id })
        assertEquals("Не удалось обновить список ЭСО. Отсутствует интернет-соединение.", ShadowToast.getTextOfLatestToast())
    }
}
