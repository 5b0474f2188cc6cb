/*
 * Converts Markdown to HTML with commonmark, and offers two string helpers: a wildcard pattern
 * turned into a regex, and a successor made by incrementing the last character.
 */
package fr.welnomex.android.utils

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

fun String.md2html(): String {
    val parsedText = Parser.builder().build().parse(this)
    return HtmlRenderer.builder().build().render(parsedText)
}



fun String.getWildcardToRegex(): Regex {
        val parts = this.split('*')
        // For example "a*b" becomes escaped "a", then ".*", then escaped "b".
        return Regex(parts.mapIndexed { index, s ->
            if (index != parts.size - 1) listOf(Regex.escape(s), ".*") else listOf(Regex.escape(s))
        }.flatten().joinToString(""))
    }



fun String.getSuccessor(): String {
        if (this.isEmpty()) return ""
        return this.substring(0, length - 1) + (this.last() + 1)
    }
