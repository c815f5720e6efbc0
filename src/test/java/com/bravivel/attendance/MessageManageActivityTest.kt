package com.bravivel.attendance

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MessageManageActivityTest {

    private fun newOwner() = StandIn.signIn("owner-${UUID.randomUUID()}@academy.test")

    /**
     * setup() takes the activity through create, start and resume, so the template load has
     * already begun when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MessageManageActivity::class.java).setup().get()

    private fun MessageManageActivity.list() = findViewById<RecyclerView>(R.id.rvTemplates)

    /** Waits for the list to show [count] items and returns each one's bound item view. */
    private fun MessageManageActivity.items(count: Int): List<View> {
        // Loading is asynchronous, so this polls until the adapter holds exactly count items. A
        // null adapter or a different count keeps it waiting, for up to StandIn's ten seconds.
        StandIn.waitFor("$count templates shown") { list().adapter?.itemCount == count }
        val adapter = list().adapter!!
        // Binding fresh holders by hand gives a view for every position, whether or not the
        // RecyclerView has laid that row out.
        return (0 until count).map { position ->
            adapter.createViewHolder(list(), 0).also { adapter.bindViewHolder(it, position) }.itemView
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Fills both fields of the latest dialog and presses its positive button. The idle lets
     * main-looper work queued by the click run before the caller checks toasts or rows.
     */
    private fun save(title: String, content: String) {
        dialog().findViewById<EditText>(R.id.etTemplateTitle)!!.setText(title)
        dialog().findViewById<EditText>(R.id.etTemplateContent)!!.setText(content)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The rows are inserted before launch, so the one load sees them. The default 등원 must come
     * first even though it was inserted after 보강, and the row of someone-else must not show.
     */
    @Test
    fun listShowsOnlyTheOwnersTemplatesDefaultsFirst() {
        val owner = newOwner()
        StandIn.insert("message_templates", MessageTemplate(ownerId = owner, title = "보강", content = "보강 안내"))
        StandIn.insert("message_templates", MessageTemplate(ownerId = owner, title = "등원", content = "d", isDefault = true))
        StandIn.insert("message_templates", MessageTemplate(ownerId = "someone-else", title = "남의 것", content = "x"))

        val items = launch().items(2)

        assertEquals(listOf("등원", "보강"), items.map { it.text(R.id.tvTemplateTitle) })
        assertEquals("보강 안내", items[1].text(R.id.tvTemplateContent))
        assertEquals(View.VISIBLE, items[0].findViewById<View>(R.id.tvDefaultBadge).visibility)
        assertEquals(View.GONE, items[1].findViewById<View>(R.id.tvDefaultBadge).visibility)
        // Two rows only: an owner who already has one default gets no built-in defaults added.
        assertEquals(2, StandIn.templates(owner).size)
    }

    @Test
    fun firstLoadWithoutDefaultsCreatesThemOnce() {
        val owner = newOwner()
        val activity = launch()

        // A new owner has no rows, so the first load must add the two defaults 등원 and 하원, both
        // flagged isDefault.
        val items = activity.items(2)
        assertEquals(listOf("등원", "하원"), items.map { it.text(R.id.tvTemplateTitle) })
        assertTrue(StandIn.templates(owner).all { it.isDefault })

        // A reload installs a new adapter, so the identity comparison tells when the second load
        // has finished. The count staying at 2 checks that the defaults are not added twice.
        val shown = activity.list().adapter
        activity.loadTemplates()
        StandIn.waitFor("the list reloaded") { activity.list().adapter !== shown }
        assertEquals(2, StandIn.templates(owner).size)
    }

    @Test
    fun addSavesTheOwnersTemplateAndRejectsBlankInput() {
        val owner = newOwner()
        val activity = launch()
        activity.items(2)

        activity.findViewById<View>(R.id.btnAddTemplate).performClick()
        // A title of spaces counts as blank, and so does content of one space. Each try shows the
        // toast and stores nothing, so the owner still has only the two defaults.
        save("  ", "내용")
        assertEquals("제목과 내용을 입력해주세요", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btnAddTemplate).performClick()
        save("보강", " ")
        assertEquals("제목과 내용을 입력해주세요", ShadowToast.getTextOfLatestToast())
        assertEquals(2, StandIn.templates(owner).size)

        activity.findViewById<View>(R.id.btnAddTemplate).performClick()
        // The title is stored trimmed, so " 보강 " becomes 보강, and the {이름} placeholder in the
        // content is stored as typed.
        save(" 보강 ", "{이름} 보강 안내")
        activity.items(3)
        val added = StandIn.templates(owner).single { !it.isDefault }
        assertEquals("보강" to "{이름} 보강 안내", added.title to added.content)
        assertEquals("템플릿이 저장되었습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editWritesTitleAndContentButOnlyContentOfADefault() {
        val owner = newOwner()
        StandIn.insert("message_templates", MessageTemplate(ownerId = owner, title = "보강", content = "old"))
        val activity = launch()
        // The two created defaults come first and the inserted 보강 comes third, at index 2.
        val items = activity.items(3)

        items[2].findViewById<View>(R.id.btnEditTemplate).performClick()
        assertEquals("보강", dialog().findViewById<EditText>(R.id.etTemplateTitle)!!.text.toString())
        val counter = dialog().findViewById<TextView>(R.id.tvCharCount)!!
        // The counter shows the content's length followed by 자: "old" has 3 characters.
        assertEquals("3자", counter.text.toString())
        dialog().findViewById<EditText>(R.id.etTemplateContent)!!.setText("가".repeat(71))
        // 71 characters is more than one Korean SMS of 70 characters, and the counter then shows a
        // warning sign and turns #E53935 red.
        assertTrue(counter.text.startsWith("71자 ⚠️"))
        assertEquals(Color.parseColor("#E53935"), counter.currentTextColor)
        save("보충", "새 내용")
        StandIn.waitFor("custom template updated") { StandIn.templates(owner).any { it.title == "보충" } }
        assertEquals("새 내용", StandIn.templates(owner).single { it.title == "보충" }.content)

        // Row 0 is the default 등원. For a default only the content is written, so the new title is
        // dropped and the row keeps 등원.
        activity.items(3)[0].findViewById<View>(R.id.btnEditTemplate).performClick()
        save("바뀐 제목", "새 등원 문구")
        StandIn.waitFor("default template updated") { StandIn.templates(owner).any { it.content == "새 등원 문구" } }
        assertEquals("등원", StandIn.templates(owner).single { it.content == "새 등원 문구" }.title)
    }

    @Test
    fun deleteRemovesTheRowAfterConfirming() {
        val owner = newOwner()
        StandIn.insert("message_templates", MessageTemplate(ownerId = owner, title = "보강", content = "x"))
        val activity = launch()

        // Row 2 is the added 보강. Its delete button opens a confirmation, and only the
        // confirmation's positive button deletes the row.
        activity.items(3)[2].findViewById<View>(R.id.btnDeleteTemplate).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(listOf("등원", "하원"), activity.items(2).map { it.text(R.id.tvTemplateTitle) })
        assertNull(StandIn.templates(owner).find { it.title == "보강" })
    }

    @Test
    fun opensWithItsThemeAndLayoutAndBackFinishes() {
        newOwner()
        val activity = launch()
        // Checks the app-level theme and that no support action bar exists, so btnBack is the
        // screen's only way back.
        assertEquals(R.style.Theme_AttendanceApp, activity.applicationInfo.theme)
        assertNull(activity.supportActionBar)

        activity.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
