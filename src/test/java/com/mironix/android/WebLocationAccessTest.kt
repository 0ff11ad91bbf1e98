package com.mironix.android

import org.junit.Assert.assertEquals
import org.junit.Test

class WebLocationAccessTest {
    @Test
    fun answersOnlyTrustedOriginsAndEachPromptOnce() {
        var page: String? = "https://marketplace.example/products/1"
        var granted = false
        var requests = 0
        val answers = mutableListOf<Pair<String, Boolean>>()
        val answer = { origin: String, allow: Boolean, _: Boolean -> answers += origin to allow; Unit }
        val access = WebLocationAccess({ page }, { granted }, { requests++ })
        // Foreign, non-bare and other-host origins are denied without asking.
        access.showPrompt("https://evil.example", answer)
        access.showPrompt("https://marketplace.example/path", answer)
        access.showPrompt("https://www.marketplace.example", answer)
        // A second prompt while asking denies the first and waits on the same request.
        access.showPrompt("https://marketplace.example:443/", answer)
        access.showPrompt("https://marketplace.example", answer)
        assertEquals(1, requests)
        granted = true; access.permissionResult()
        // Granted while the page moved to another port: trust is checked again and fails.
        granted = false; access.showPrompt("https://marketplace.example", answer)
        page = "https://marketplace.example:8443/"; granted = true; access.permissionResult()
        page = "https://marketplace.example/"; access.showPrompt("https://marketplace.example", answer)
        // A request that throws is answered at once.
        WebLocationAccess({ page }, { false }, { error("no activity") }).showPrompt("https://marketplace.example", answer)
        assertEquals(
            listOf(
                "https://evil.example" to false, "https://marketplace.example/path" to false, "https://www.marketplace.example" to false,
                "https://marketplace.example:443/" to false, "https://marketplace.example" to true, "https://marketplace.example" to false,
                "https://marketplace.example" to true, "https://marketplace.example" to false,
            ),
            answers,
        )
        assertEquals(2, requests)
    }
}
