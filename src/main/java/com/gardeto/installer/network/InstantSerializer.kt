/*
 * Lets Gson write kotlinx Instant values as strings and read them back.
 */
package com.gardeto.installer.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlinx.datetime.Instant

class InstantSerializer : TypeAdapter<Instant>() {
    override fun write(out: JsonWriter?, value: Instant?) {
        out?.value(value.toString())
    }

    override fun read(reader: JsonReader): Instant? {
        // Any string that fails to parse, or any token that is not a string, yields null rather
        // than an error.
        return try {
            Instant.parse(reader.nextString())
        } catch (_: Exception) {
            null
        }
    }
}
