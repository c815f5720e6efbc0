/*
 * Lets the signed-in user list, add, edit and delete message templates stored in the Supabase
 * "message_templates" table, where each row belongs to the user through owner_id. onCreate wires
 * the list and buttons, then calls loadTemplates. That call fetches the user's rows, adds two
 * default templates when none is marked default, and rebuilds the RecyclerView adapter with
 * default templates first. The adapter's edit and delete callbacks lead to showEditDialog and
 * deleteTemplate. Each write runs in lifecycleScope and calls loadTemplates again on success, so
 * the list is rebuilt from the server rather than patched locally.
 */
package com.bravivel.attendance

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.launch

class MessageManageActivity : BaseActivity() {

    /**
     * Assigned in onCreate before loadTemplates runs; its adapter is replaced on every reload.
     */
    private lateinit var rvTemplates: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_manage)

        rvTemplates = findViewById(R.id.rvTemplates)
        rvTemplates.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // Passing null opens the shared dialog in add mode.
        findViewById<Button>(R.id.btnAddTemplate).setOnClickListener {
            showEditDialog(null)
        }

        loadTemplates()
    }

    /**
     * Returns at once when no user is signed in, so the list keeps whatever adapter it had, or
     * none.
     */
    fun loadTemplates() {
        val uid = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return

        lifecycleScope.launch {
            try {
                var templates = SupabaseClient.client.from("message_templates")
                    .select(columns = Columns.ALL) {
                        filter { eq("owner_id", uid) }
                    }
                    .decodeList<MessageTemplate>()

                // 기본 템플릿이 없으면 자동 생성
                val hasDefaults = templates.any { it.isDefault }
                // Seeding depends only on isDefault. For example, a user with three custom
                // templates and no defaults gets both defaults inserted. The query is then
                // repeated so the new rows appear with their server-side ids.
                if (!hasDefaults) {
                    insertDefaultTemplates(uid)
                    // 생성 후 다시 로드
                    templates = SupabaseClient.client.from("message_templates")
                        .select(columns = Columns.ALL) {
                            filter { eq("owner_id", uid) }
                        }
                        .decodeList<MessageTemplate>()
                }

                // Sorting descending on a Boolean puts true before false, so default templates
                // come first. The sort is stable, so each group keeps the order the server
                // returned.
                val sorted = templates.sortedByDescending { it.isDefault }

                // A new adapter is built on each load instead of updating the old one's data.
                runOnUiThread {
                    rvTemplates.adapter = MessageTemplateAdapter(
                        sorted,
                        onEdit = { template -> showEditDialog(template) },
                        onDelete = { template -> deleteTemplate(template) }
                    )
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@MessageManageActivity,
                        "불러오기 실패: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 등원/하원 기본 템플릿 2개 자동 생성
     * 변수: {학원명} {이름} {시간}
     */
    private suspend fun insertDefaultTemplates(ownerId: String) {
        // The brace placeholders are stored as literal text in content; nothing here fills them
        // in.
        val defaults = listOf(
            MessageTemplate(
                ownerId = ownerId,
                title = "등원",
                content = "[{학원명}]\n{이름} 학생이 {시간}에 등원 하였습니다.",
                isDefault = true
            ),
            MessageTemplate(
                ownerId = ownerId,
                title = "하원",
                content = "[{학원명}]\n{이름} 학생이 {시간}에 하원 하였습니다.",
                isDefault = true
            )
        )

        // Rows are inserted one at a time. If the second insert throws, the first row stays, and
        // the exception reaches the catch in loadTemplates.
        for (tpl in defaults) {
            SupabaseClient.client.from("message_templates").insert(tpl)
        }
    }

    private fun showEditDialog(template: MessageTemplate?) {
        val isNew = template == null
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_template, null)
        val etTitle = view.findViewById<EditText>(R.id.etTemplateTitle)
        val etContent = view.findViewById<EditText>(R.id.etTemplateContent)
        val tvCharCount = view.findViewById<TextView>(R.id.tvCharCount)

        // The threshold is 70 characters. For example, a 75-character body shows "75자" with the
        // warning in red, while exactly 70 shows plain grey.
        fun updateCharCount(tvCount: TextView, text: String) {
            val len = text.length
            if (len > 70) {
                tvCount.text = "${len}자 ⚠️ 70자 초과 시 내용이 잘릴 수 있습니다"
                tvCount.setTextColor(Color.parseColor("#E53935"))
            } else {
                tvCount.text = "${len}자"
                tvCount.setTextColor(Color.parseColor("#888888"))
            }
        }

        // The listener is attached before the setText calls below, so prefilling an existing
        // template's content also updates the counter.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateCharCount(tvCharCount, s?.toString() ?: "")
            }
        })

        if (!isNew) {
            etTitle.setText(template!!.title)
            etContent.setText(template.content)
        }

        AlertDialog.Builder(this)
            .setTitle(if (isNew) "템플릿 추가" else "템플릿 수정")
            .setView(view)
            .setPositiveButton("저장") { _, _ ->
                val title = etTitle.text.toString().trim()
                val content = etContent.text.toString().trim()
                // Both fields are trimmed first, so whitespace-only input counts as empty.
                // Returning from the lambda does not keep the dialog open, because AlertDialog
                // dismisses on its buttons by default.
                if (title.isEmpty() || content.isEmpty()) {
                    Toast.makeText(this, "제목과 내용을 입력해주세요", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // template is non-null on this branch, since isNew was computed from it being
                // null.
                if (isNew) saveTemplate(title, content)
                else updateTemplate(template!!, title, content)
            }
            .setNegativeButton("취소", null)
            .show()
    }

    private fun saveTemplate(title: String, content: String) {
        // Without a signed-in user this returns with no message, even though the dialog has
        // already closed.
        val uid = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return
        lifecycleScope.launch {
            try {
                SupabaseClient.client.from("message_templates")
                    .insert(MessageTemplate(ownerId = uid, title = title, content = content))
                Toast.makeText(this@MessageManageActivity, "템플릿이 저장되었습니다", Toast.LENGTH_SHORT).show()
                loadTemplates()
            } catch (e: Exception) {
                Toast.makeText(this@MessageManageActivity,
                    "저장 실패: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun updateTemplate(template: MessageTemplate, title: String, content: String) {
        lifecycleScope.launch {
            try {
                // For default templates only content is sent, so a title typed in the dialog is
                // dropped and the stored title stays. Other templates get both fields.
                if (template.isDefault) {
                    // 기본 템플릿은 내용만 수정
                    SupabaseClient.client.from("message_templates")
                        .update(mapOf("content" to content)) {
                            filter { eq("id", template.id!!) }
                        }
                } else {
                    SupabaseClient.client.from("message_templates")
                        .update(mapOf("title" to title, "content" to content)) {
                            filter { eq("id", template.id!!) }
                        }
                }
                Toast.makeText(this@MessageManageActivity, "템플릿이 수정되었습니다", Toast.LENGTH_SHORT).show()
                loadTemplates()
            } catch (e: Exception) {
                Toast.makeText(this@MessageManageActivity,
                    "수정 실패: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The delete request runs only after the positive button is tapped. It matches the row by id
     * alone.
     */
    private fun deleteTemplate(template: MessageTemplate) {
        AlertDialog.Builder(this)
            .setTitle("템플릿 삭제")
            .setMessage("'${template.title}' 템플릿을 삭제할까요?")
            .setPositiveButton("삭제") { _, _ ->
                lifecycleScope.launch {
                    try {
                        SupabaseClient.client.from("message_templates")
                            .delete { filter { eq("id", template.id!!) } }
                        Toast.makeText(this@MessageManageActivity, "삭제되었습니다", Toast.LENGTH_SHORT).show()
                        loadTemplates()
                    } catch (e: Exception) {
                        Toast.makeText(this@MessageManageActivity,
                            "삭제 실패: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("취소", null)
            .show()
    }
}
