/*
 * Decides whether a content item is adult by checking, in order, its explicit flag, its category
 * and content ids against configured sets, its rating, and finally its names and tags for listed
 * terms. The constructor normalizes the configured ids and terms once. The same normalizeText step
 * is applied to the item's text, so both sides are compared in one form.
 */
package com.ixtavan.hub.tv.data.security

import java.text.Normalizer
import java.util.Locale

class AdultContentPolicy(rules: AdultContentRules = AdultContentRules()) {
    /**
     * Ids are trimmed and lowercased here and again at lookup, so " Abc" and "abc" match.
     */
    private val categoryIds = rules.categoryIds.mapTo(LinkedHashSet(), ::normalizeIdentifier)
    private val contentIds = rules.contentIds.mapTo(LinkedHashSet(), ::normalizeIdentifier)
    /**
     * Built-in terms are always included and configured terms only add to them. Blank results are
     * dropped, so an empty term is never searched for.
     */
    private val terms = (DEFAULT_TERMS + rules.terms)
        .map(::normalizeText)
        .filter(String::isNotBlank)
        .toSet()

    fun isAdult(content: AdultContentDescriptor): Boolean {
        if (content.explicitlyAdult) return true
        // A null id gives null, which is never in the set, so the check falls through.
        if (content.categoryId?.let(::normalizeIdentifier) in categoryIds) return true
        if (content.contentId?.let(::normalizeIdentifier) in contentIds) return true
        if (isAdultRating(content.rating)) return true

        val searchableText = sequenceOf(content.categoryName, content.contentName)
            .filterNotNull()
            .plus(content.tags.asSequence())
            .map(::normalizeText)

        return searchableText.any { value -> containsAdultTerm(value) }
    }

    private fun containsAdultTerm(value: String): Boolean {
        if (value.isBlank()) return false
        // Padding with spaces makes terms match only as whole words.
        val paddedValue = " $value "
        // For example, "adult" matches "adult movies" but not "adulthood". Multi-word terms such
        // as "conteudo adulto" must appear as consecutive words.
        return terms.any { term -> paddedValue.contains(" $term ") }
    }

    private fun isAdultRating(rating: String?): Boolean {
        val normalized = rating?.let(::normalizeText).orEmpty()
        if (normalized in ADULT_RATINGS) return true

        val parts = normalized.split(*charArrayOf())
        val age = parts.firstOrNull() ?: return false
        // A rating whose first two words are 18 and then anos or years also counts as adult.
        return age == "18" && parts.drop(1).firstOrNull() in setOf("anos", "years")
    }

    companion object {
        private val DEFAULT_TERMS = setOf(
            "adult",
            "adults",
            "adulto",
            "adultos",
            "conteudo adulto",
            "conteudos adultos",
            "xxx",
            "+18",
            "18+",
        )
        private val ADULT_RATINGS = setOf("18", "+18", "18+", "", "adult", "adulto", "adults", "adultos")
        private val COMBINING_MARKS = "".toRegex()
        private val NON_TERM_CHARACTERS = "".toRegex()
        private val REPEATED_WHITESPACE = "".toRegex()

        fun normalizeText(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(COMBINING_MARKS, "")
                .lowercase(Locale.ROOT)
                .replace(NON_TERM_CHARACTERS, " ")
                .trim()
                .replace(REPEATED_WHITESPACE, " ")

        private fun normalizeIdentifier(value: String): String = value.trim().lowercase(Locale.ROOT)
    }
}
