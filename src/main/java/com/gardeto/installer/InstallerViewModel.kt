package com.gardeto.installer

/**
 * Each entry ends in a slash so that appending "invite/{inviteId}" gives a valid path.
 */
val VALID_DOMAINS: List<String> = listOf(
    "www.test.appvendor.example/",
    "test.appvendor.example/",
    "www.appvendor.example/",
    "appvendor.example/",
    "www.appvendor-net.example/",
    "appvendor-net.example/",
)
