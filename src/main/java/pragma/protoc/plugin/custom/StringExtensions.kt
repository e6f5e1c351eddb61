package pragma.protoc.plugin.custom

/** "test_string_map" -> "TestStringMap": each part between underscores starts with a capital. */
fun String.snakeToPascal(): String = split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
