package pragma.protoc.plugin.custom

import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import java.io.File

/**
 * Adds code to the Java outer classes that `protoc --java_out` wrote: a list of each file's message classes, and
 * each message's proto full name. Files whose package starts with the ignored package are left alone.
 */
class JavaPostGenerator(private val ignoredPackage: String = "") {
    fun generate(target: String, request: CodeGeneratorRequest): List<CodeGeneratorResponse.File> =
        request.protoFileList.filterNot { ignoredPackage.isNotEmpty() && it.`package`.startsWith(ignoredPackage) }.flatMap { file ->
            val name = "${file.`package`.replace('.', '/')}/${protoBaseNameToPascal(file.name)}"
            val classes = file.messageTypeList.joinToString(", ") { "${it.name}.class" }
            val outer = insertion(
                name, "outer_class_scope",
                "public static final java.util.List<Class<? extends com.google.protobuf.Message>> MESSAGE_CLASSES =\n" +
                    "    java.util.Arrays.asList($classes);"
            )
            listOf(outer) + file.messageTypeList.map {
                val fullName = "${file.`package`}.${it.name}"
                insertion(name, "class_scope:$fullName", "public static final String PROTO_FULL_NAME = \"$fullName\";")
            }
        }

    private fun insertion(name: String, point: String, content: String) =
        CodeGeneratorResponse.File.newBuilder().setName(name).setInsertionPoint(point).setContent(content).build()

    companion object {
        /**
         * protoc-gen-javapost: its parameter is the folder of the Java sources that `protoc --java_out` wrote, args[0]
         * the package to ignore. Puts each insertion above its insertion point in those sources, answers an empty response.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val request = CodeGeneratorRequest.parseFrom(System.`in`)
            val insertions = JavaPostGenerator(args.firstOrNull() ?: "").generate(request.parameter, request)
            for ((name, fileInsertions) in insertions.groupBy { it.name }) {
                val file = File("${request.parameter}/$name.java")
                var text = file.readText()
                for (insertion in fileInsertions) {
                    val point = text.indexOf("// @@protoc_insertion_point(${insertion.insertionPoint})")
                    check(point >= 0) { "No insertion point '${insertion.insertionPoint}' in $file" }
                    // Like protoc, each inserted line takes the insertion point's indentation.
                    val lineStart = text.lastIndexOf('\n', point) + 1
                    val indent = text.substring(lineStart, point)
                    text = text.substring(0, lineStart) + insertion.content.lines().joinToString("") { "$indent$it\n" } +
                        text.substring(lineStart)
                }
                file.writeText(text)
            }
            CodeGeneratorResponse.getDefaultInstance().writeTo(System.out)
            System.out.flush()
        }
    }
}
