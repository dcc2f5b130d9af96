package com.belbenix.lpvision

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

// Adapter para mostrar lista de canais ao vivo com suporte a favoritos
class ChannelAdapter(
    private var channels: List<LiveStream>,              // Lista de canais
    private val onChannelClick: (LiveStream) -> Unit,    // Callback ao clicar no canal
    private val onFavoriteToggle: ((LiveStream) -> Unit)? = null, // Callback ao alternar favorito
    private val overlay: Boolean = false                 // Se true, usa estilo overlay
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    // ID do canal atualmente selecionado
    private var selectedId: Int? = null

    /**
     * Stable ids come from streamId, so each channel in the list needs a distinct streamId;
     * duplicates would break how RecyclerView matches rows across updates.
     */
    init { setHasStableIds(true) }
    override fun getItemId(position: Int): Long = channels[position].streamId.toLong()

    // Marca o canal com esse ID como selecionado, atualizando só os itens afetados via payload "selection"
    fun selectChannel(id: Int) {
        if (selectedId == id) return
        // Look up the old row before overwriting selectedId, or that row would never be cleared.
        // While selectedId is null, nothing matches and the result is -1.
        val oldIdx = channels.indexOfFirst { it.streamId == selectedId }
        selectedId = id
        val newIdx = channels.indexOfFirst { it.streamId == id }
        // An index of -1 means the id is not in the current list, so that row is skipped.
        if (oldIdx >= 0) notifyItemChanged(oldIdx, "selection")
        if (newIdx >= 0) notifyItemChanged(newIdx, "selection")
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int, payloads: MutableList<Any>) {
        // Take the fast path only when every payload is "selection". It updates just the selected
        // state and skips Glide and listener setup. Mixed or empty payloads fall back to a full
        // bind.
        if (payloads.isNotEmpty() && payloads.all { it == "selection" }) {
            val channel = channels[position]
            holder.itemView.isSelected = channel.streamId == selectedId
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    // Infla o layout do item da lista
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        // Ensure view has an id for programmatic focus wiring
        view.id = View.generateViewId()
        // Mantemos false e ligamos só quando a view recebe clique (touchable focus).
        view.isFocusableInTouchMode = false
        return ChannelViewHolder(view)
    }

    // Faz o bind dos dados do canal nos elementos da tela
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position] // Obtém o canal da posição atual
        val density = holder.itemView.resources.displayMetrics.density
        val ctx = holder.itemView.context
        val compact = LiveChannelUi.isCompact(ctx)
        val rowHeight = (LiveChannelUi.rowHeight(ctx) * density).toInt()

        // Converts rowHeight from dp to pixels. For example, a value of 40 at density 2.0 gives 80
        // px.
        holder.itemView.layoutParams.height = rowHeight
        (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = (3 * density).toInt()
        holder.ivLogo.layoutParams.apply {
            width = ((if (compact) 18 else 24) * density).toInt()
            // Uses the width just assigned above, so the logo stays square. For example, 24 dp at
            // density 1.5 gives 36 × 36 px.
            height = width
        }
        // Reassigning the mutated params triggers a new layout pass. Changing the fields in place
        // does not.
        holder.ivLogo.layoutParams = holder.ivLogo.layoutParams
        // Touch target do coração: largura fixa
        holder.ivFavorite.layoutParams.apply {
            width = (32 * density).toInt()
            // The heart spans the full row height, so its touch target is as tall as the row.
            height = rowHeight
        }
        holder.ivFavorite.layoutParams = holder.ivFavorite.layoutParams
        holder.ivFavorite.setPadding(
            (8 * density).toInt(), (6 * density).toInt(),
            (8 * density).toInt(), (6 * density).toInt()
        )

        // Estado selected do canal atual
        holder.itemView.isSelected = channel.streamId == selectedId
        holder.tvName.textSize = if (compact) 12f else 17f
        holder.tvNumber.textSize = if (compact) 12f else 16f

        // Fundo com seletor de estados
        holder.itemView.background = LiveChannelUi.selector(ctx, overlay)

        // Exibe o número correto do canal (posição na lista)
        holder.tvNumber.text = (position + 1).toString()
        // Fonte monospace para o número do canal
        holder.tvNumber.typeface = Typeface.MONOSPACE

        // Desliga o destaque de foco padrão
        holder.itemView.defaultFocusHighlightEnabled = false

        // Exibe o nome do canal
        holder.tvName.text = channel.name

        val palette = ThemeManager.palette(ctx)
        val fg = if (overlay) android.graphics.Color.WHITE else palette.foreground
        val selectedTvColor = ThemeManager.focusColor
        holder.tvName.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                ),
                intArrayOf(selectedTvColor, fg)
            )
        )
        // Lets tvName take the row's selected state, which drives the ColorStateList above.
        holder.tvName.isDuplicateParentStateEnabled = true
        holder.tvNumber.setTextColor(palette.secondary)
        holder.ivFavorite.setColorFilter(fg)

        // Placeholder: ícone padrão da TV quando o canal não tem logo
        val fallback = holder.itemView.context.getDrawable(R.drawable.lp_tv)
            ?.mutate()?.apply { setTint(fg) }
        // Carrega o logo do canal usando Glide (URL)
        Glide.with(holder.itemView.context)
            .load(channel.streamIcon)
            .placeholder(fallback)
            .error(fallback)
            .into(holder.ivLogo)

        // Define o ícone de favorito correto (coração ou mais) conforme status
        val isFav = FavoriteManager.isFavorite(ctx, channel.streamId)
        holder.ivFavorite.setImageResource(if (isFav) R.drawable.lp_heart else R.drawable.lp_plus)
        holder.ivFavorite.contentDescription = if (isFav) tr(R.string.l10n_remove_favorite) else tr(R.string.l10n_add_favorite)
        holder.ivFavorite.setOnClickListener {
            // Ao clicar no coração, alterna favorito e notifica callback
            val ctx = holder.itemView.context
            FavoriteManager.toggleFavorite(ctx, channel.streamId)
            // Read the position at click time, because the bound position may be stale.
            // NO_POSITION means the holder is no longer bound.
            val bindingPosition = holder.bindingAdapterPosition
            // A full rebind redraws the heart or plus icon from the new favorite state.
            if (bindingPosition != RecyclerView.NO_POSITION) notifyItemChanged(bindingPosition)
            onFavoriteToggle?.invoke(channel)
        }

        // Ao clicar no item: torna focável e foca, depois dispara o callback
        holder.itemView.setOnClickListener {
            // In touch mode, requestFocus fails unless this flag is set. The focus listener resets
            // it when focus is lost.
            holder.itemView.isFocusableInTouchMode = true
            holder.itemView.requestFocus()
            onChannelClick(channel)
        }

        // D-pad direita (KEYCODE_DPAD_RIGHT) na lista → devolve foco para o player_container
        // Aplica tanto no item quanto no botão de favorito.
        val moveRight = View.OnKeyListener { _, keyCode, event ->
            if (!overlay && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
                val playerContainer = holder.itemView.rootView.findViewById<View>(R.id.player_container)
                if (playerContainer != null) {
                    // Left from the player returns to this row, using the id generated in
                    // onCreateViewHolder.
                    playerContainer.nextFocusLeftId = holder.itemView.id
                    // Consume the key only if focus actually moved. Otherwise default navigation
                    // handles it.
                    if (playerContainer.requestFocus()) return@OnKeyListener true
                }
            }
            // Other keys, and all keys in overlay mode, continue to normal handling.
            false
        }
        holder.itemView.setOnKeyListener(moveRight)
        holder.ivFavorite.setOnKeyListener(moveRight)

        holder.ivFavorite.background = RemoteFocus.outline(ctx)

        // Reaplica o seletor ao ganhar ou perder foco
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.background = LiveChannelUi.selector(v.context, overlay)
            } else {
                // Undoes the flag set on click, so the row does not grab focus on the next touch.
                v.isFocusableInTouchMode = false
                v.background = LiveChannelUi.selector(v.context, overlay)
            }
        }
    }

    // ViewHolder interno que segura as referências das views do item
    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLogo: ImageView = view.findViewById(R.id.iv_channel_logo)       // Logo do canal
        val tvNumber: TextView = view.findViewById(R.id.tv_channel_number)    // Número do canal
        val tvName: TextView = view.findViewById(R.id.tv_channel_name)        // Nome do canal
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)       // Ícone de favorito
    }

    // Permite atualizar a lista de canais e atualizar o RecyclerView
    fun updateList(newList: List<LiveStream>) {
        channels = newList
        // Rebinds every row. Stable ids let RecyclerView keep views matched by streamId, and
        // channel numbers are recomputed from the new positions.
        notifyDataSetChanged()
    }

    // Retorna o total de itens na lista
    override fun getItemCount(): Int = channels.size
}
