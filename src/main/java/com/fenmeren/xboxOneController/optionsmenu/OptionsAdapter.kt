/*
 * Binds each OptionItem to a recycled row and routes the row's input to an OptionListener. Each
 * bind shows only the widget the item's type needs. For a switch or a number, it reads the stored
 * value through OptionsMenuItems by the item's key and default. It then attaches the one listener
 * that type needs.
 */
package com.fenmeren.xboxOneController.optionsmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxOneController.R

/**
 * A row per option: a switch shows its stored value, a number can be edited, a button is clicked.
 */
class OptionsAdapter(
    private val listener: OptionListener,
    private val items: ArrayList<OptionItem>
) : RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OptionViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_option, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.name
        holder.titleView.setTextColor(ContextCompat.getColor(holder.itemView.context, item.titleColor))
        holder.subtitleView.text = item.subtitle
        holder.subtitleView.visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
        holder.switchView.visibility = if (item.type == OptionType.SWITCH) View.VISIBLE else View.GONE
        holder.valueView.visibility = if (item.type == OptionType.INT) View.VISIBLE else View.GONE
        // Cleared before isChecked is set, or a recycled row would report the stored value as a
        // toggle to the item it showed before.
        holder.switchView.setOnCheckedChangeListener(null)
        holder.valueView.setOnEditorActionListener(null)
        holder.itemView.setOnClickListener(null)
        when (item.type) {
            OptionType.SWITCH -> {
                // SWITCH and INT items need a non-null sharedPrefKey and a defaultValue of the
                // matching type, or this throws.
                holder.switchView.isChecked =
                    OptionsMenuItems.getBoolOption(item.sharedPrefKey!!, item.defaultValue as Boolean)
                holder.switchView.setOnCheckedChangeListener { button, isChecked ->
                    listener.onOptionToggled(button, item, isChecked)
                }
            }
            OptionType.INT -> {
                holder.valueView.setText(
                    OptionsMenuItems.getIntOption(item.sharedPrefKey!!, item.defaultValue as Int).toString()
                )
                // Text that is not an Int, such as an empty field, is ignored; returning false
                // leaves the action unconsumed, so its default handling still runs.
                holder.valueView.setOnEditorActionListener { view, _, _ ->
                    view.text.toString().toIntOrNull()?.let { listener.onOptionValueChanged(item, it) }
                    false
                }
            }
            // Only BUTTON rows take whole-row clicks; the listener was cleared above for the other
            // types.
            OptionType.BUTTON -> holder.itemView.setOnClickListener { listener.onOptionClick(item) }
        }
    }

    class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.option_title_tv)
        val subtitleView: TextView = view.findViewById(R.id.option_subtitle_tv)
        val switchView: SwitchCompat = view.findViewById(R.id.option_switch)
        val valueView: EditText = view.findViewById(R.id.option_value_et)
    }
}
