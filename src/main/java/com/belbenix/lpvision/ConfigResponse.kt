package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Modelo que representa a resposta da configuração do app vinda do backend
 * Usado para desserialização do JSON
 */
data class ConfigResponse(
    val dns: List<String>?,                // Lista de endpoints DNS
    val status: String,                    // Status da configuração (obrigatório)
    val app_logo: String?,                 // Logo do app
    val app_background: String?,           // Background do app
    @SerializedName(
        value = "message_global",
        alternate = [
            "global_message",
            "messageGlobal",
            "alert",
            "alerta",
            "mensagem",
            "mensagem_global",
            "aviso",
            "notice"
        ]
    )
    val messageGlobal: String?,            // Mensagem global opcional
    val support_whatsapp: String?,         // Número do WhatsApp para suporte
    val events_url: String?,               // URL de eventos
    val news_banner_url: String?,          // URL do banner de notícias
    val app_theme: String? = null,         // Tema global do app
    val allow_theme_change: Boolean? = null, // Permite usuário trocar tema
    val dns_names: Map<String, String>? = null,  // Nomes amigáveis para DNS
    val allow_self_registration: Boolean? = null, // Permite cadastro de conta pelo próprio app
    val registration_dns_mode: String? = null     // Modo de uso do DNS no cadastro
)
