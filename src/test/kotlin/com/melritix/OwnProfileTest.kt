/*
 * Signs in a fresh account, edits nickname, status, search and intent on the profile screen,
 * saves, and polls GET me until the values arrive. The chosen options must appear as search_mode
 * "same" and intent_mode "relationship". It then writes a 4×4 PNG to the cache and answers the
 * photo picker's activity result with that file through Robolectric. After waiting for the photo
 * counter to reach 1/5, it downloads avatar_url and compares it byte for byte with the file.
 */
package com.melritix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class OwnProfileTest : AppTest() {
    private val account by lazy { register("Тихая") }

    override fun beforeLaunch() = signedInAs(account)

    private fun me() = call("GET", "me", account.token)

    @Test
    fun editsAreSavedAndThePickedPhotoBecomesTheAvatar() {
        pastIntro()
        click("Профиль")
        waitForText("Мой профиль")
        waitForText("Фото 0/5")
        type("Никнейм", "Смелая")
        type("Статус", "Люблю кофе у окна")
        click("Свой пол")
        click("Отношения")
        waitForText("Изменения вступят в силу после сохранения")
        click("Сохранить")
        compose.waitUntil(10_000) { me()["nickname"].asString == "Смелая" }
        val saved = me()
        assertEquals("Люблю кофе у окна", saved["bio"].asString)
        assertEquals("same", saved["search_mode"].asString)
        assertEquals("relationship", saved["intent_mode"].asString)

        // The photo picker answers with a picture the app can read.
        val photo = File(compose.activity.cacheDir, "face.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Добавить фото")
        val activity = shadowOf(compose.activity)
        // The picker is started for a result, so the test waits until the click has actually
        // started it before taking the intent.
        compose.waitUntil(5_000) { activity.peekNextStartedActivityForResult() != null }
        val picker = activity.nextStartedActivityForResult
        compose.runOnUiThread {
            // receiveResult hands the result to the activity's callbacks, so it runs on the UI
            // thread.
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitForText("Фото 1/5")
        val avatarUrl = me()["avatar_url"].asString
        val served = OkHttpClient().newCall(Request.Builder().url(avatarUrl).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(photo.readBytes(), served)
    }
}
