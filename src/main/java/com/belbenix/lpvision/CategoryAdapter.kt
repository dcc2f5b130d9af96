/*
 * Shows a list of categories as RecyclerView rows in one of two styles and reports clicks through
 * onCategoryClick. When counts are given at construction, rows are built in code with a count
 * badge and a selected state; otherwise an inflated text row is sized and coloured for overlay or
 * theme. updatePresentation swaps counts and selection in place and notifies only rows whose count
 * or selection changed.
 */
package com.belbenix.lpvision

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CategoryAdapter(
    private val categories: List<Category>,
    private val overlay: Boolean = false,
    private var counts: Map<String, Int>? = null,
    private var selected: String? = null,
    private val onCategoryClick: (Category) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Uses the row itself when it is a TextView, otherwise looks the label up by id.
         */
        val tvName: TextView = (view as? TextView) ?: view.findViewById(R.id.tv_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // The style depends only on whether counts is non-null, and updatePresentation refuses
        // adapters without counts, so the style never switches.
        val view = if (counts != null) CatalogAppearance.categoryRow(parent.context)
            else LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val cat = categories[position]
        holder.tvName.text = CategoryNameUtils.displayCategoryLabel(cat.categoryName)
        if (holder.tvName is CatalogAppearance.CategoryRow) {
            // A category absent from counts shows 0.
            holder.tvName.setCount(counts?.get(cat.categoryId) ?: 0)
            holder.itemView.isSelected = cat.categoryId == selected
            holder.itemView.setOnClickListener { onCategoryClick(cat) }
            return
        }
        val context = holder.itemView.context
        val density = context.resources.displayMetrics.density
        holder.tvName.textSize = 11f
        holder.tvName.setPadding(
            (10f * density).toInt(),
            (7f * density).toInt(),
            (10f * density).toInt(),
            (7f * density).toInt()
        )
        (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = 0
        holder.tvName.setTextColor(
            if (overlay) 0xFFFFFFFF.toInt() else ThemeManager.palette(context).foreground
        )
        holder.itemView.background = LiveChannelUi.selector(context, overlay)
        holder.itemView.setOnClickListener { onCategoryClick(cat) }
    }

    override fun getItemCount() = categories.size

    fun updatePresentation(items: List<Category>, newCounts: Map<String, Int>, newSelection: String): Boolean {
        // Returns false without touching state when the list differs by equality or counts was
        // null.
        if (items != categories || counts == null) return false
        val oldCounts = counts
        val oldSelection = selected
        counts = newCounts
        selected = newSelection
        // If the selection moves from "a" to "b", both rows change and get the "presentation"
        // payload.
        categories.forEachIndexed { index, category ->
            if (oldCounts?.get(category.categoryId) != newCounts[category.categoryId] ||
                (category.categoryId == oldSelection) != (category.categoryId == newSelection)
            ) notifyItemChanged(index, "presentation")
        }
        return true
    }
}
