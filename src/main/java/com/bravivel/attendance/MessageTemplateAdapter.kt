/*
 * Shows a list of message templates in a RecyclerView, one item_message_template row each, and
 * passes each row's edit and delete taps to the caller's two callbacks. The adapter never calls
 * notify itself, so showing a changed list takes a new adapter.
 */
package com.bravivel.attendance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MessageTemplateAdapter(
    private val templates: List<MessageTemplate>,
    private val onEdit: (MessageTemplate) -> Unit,
    private val onDelete: (MessageTemplate) -> Unit
) : RecyclerView.Adapter<MessageTemplateAdapter.ViewHolder>() {

    /**
     * Looks each row's views up once, when the holder is created, so binding does no view
     * searches.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTemplateTitle)
        val tvContent: TextView = view.findViewById(R.id.tvTemplateContent)
        val tvDefaultBadge: TextView = view.findViewById(R.id.tvDefaultBadge)
        val btnEdit: View = view.findViewById(R.id.btnEditTemplate)
        val btnDelete: View = view.findViewById(R.id.btnDeleteTemplate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_message_template, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val template = templates[position]
        holder.tvTitle.text = template.title
        holder.tvContent.text = template.content
        holder.tvDefaultBadge.visibility = if (template.isDefault) View.VISIBLE else View.GONE
        // Listeners are set again on every bind because holders are reused for other positions,
        // and each tap reports the template bound last.
        holder.btnEdit.setOnClickListener { onEdit(template) }
        holder.btnDelete.setOnClickListener { onDelete(template) }
    }

    override fun getItemCount() = templates.size
}
