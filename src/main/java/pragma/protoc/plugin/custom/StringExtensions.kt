package pragma.protoc.plugin.custom

/** "test_string_map" -> "TestStringMap": each part between underscores starts with a capital. */
fun String.snakeToPascal(): String = split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }

/** "dir/foo_bar.proto" -> "FooBar": the base name of a proto file, without directory and ".proto", in PascalCase. */
fun protoBaseNameToPascal(protoFileName: String) = protoFileName.substringAfterLast('/').removeSuffix(".proto").snakeToPascal()
