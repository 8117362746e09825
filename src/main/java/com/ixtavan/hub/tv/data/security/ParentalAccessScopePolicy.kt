package com.ixtavan.hub.tv.data.security

/**
 * Resolve o escopo de acesso parental de um item adulto, priorizando a categoria.
 */
fun parentalAccessScope(
    categoryIsAdult: Boolean,
    categoryId: String?,
    contentIsAdult: Boolean,
    contentId: String?
): String? = when {
    // Category takes precedence, so every adult item in a category shares one scope; content scope
    // applies only outside adult categories.
    categoryIsAdult && categoryId != null -> "category:$categoryId"
    contentIsAdult && contentId != null -> "content:$contentId"
    else -> null
}

/**
 * Uma categoria desbloqueada nao autoriza itens de outra categoria adulta.
 */
fun parentalScopeAllows(
    enabled: Boolean,
    sessionUnlocked: Boolean,
    unlockedScope: String?,
    requestedScope: String
): Boolean = !enabled || (sessionUnlocked && unlockedScope == requestedScope)
