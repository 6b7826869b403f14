/*
 * Downloads a page with Jsoup and returns only its text.
 */
package com.bridanor.lover

import org.jsoup.Jsoup

suspend fun fetcher(url: String): String {
    val doc  = Jsoup.connect(url).userAgent("Chrome/4.0.249.0 Safari/532.5").get()
    return doc.text()
}
