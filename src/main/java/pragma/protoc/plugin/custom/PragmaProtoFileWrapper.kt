package pragma.protoc.plugin.custom

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

internal val jsonMapper = ObjectMapper()

/** A qualified name -> native type map from JSON object text; blank text has no entries. */
internal fun readJsonMap(text: String): Map<String, String> =
    if (text.isBlank()) emptyMap() else jsonMapper.readValue(text, object : TypeReference<Map<String, String>>() {})

/** Reads the PragmaProtosMap.json files that earlier runs wrote, and answers their entries as JSON object text. */
class PragmaProtoFileWrapper(private val paths: List<String>) {
    private val entries by lazy { paths.flatMap { readJsonMap(File(it).readText()).toList() }.toMap() }

    fun populateQualifiedToNativeTypeMap(): String = jsonMapper.writeValueAsString(entries)

    fun populatePreviousEnumProtos(): String = jsonMapper.writeValueAsString(entries.filterValues { it.startsWith("EPragma") })

    fun populatePreviousMessageProtos(): String = jsonMapper.writeValueAsString(entries.filterValues { !it.startsWith("EPragma") })
}
