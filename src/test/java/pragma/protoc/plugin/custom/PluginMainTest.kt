/*
 * Drives both plugin entry points end to end through the standard streams. runPlugin swaps
 * System.in and System.out for byte streams, runs a main, restores the streams and parses the
 * response. The tests then check the Unreal header text in the response or, for the Java post
 * step, the Java file rewritten in a temporary folder.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldOptions
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import pragma.PragmaOptions.exportAsKey
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** Runs each plugin's main as protoc does: the serialized request on standard input, the response on standard output. */
class PluginMainTest {
    /**
     * The original streams are restored in finally, so a main that throws, as in the missing
     * insertion point test, still leaves the real streams in place.
     */
    private fun runPlugin(request: CodeGeneratorRequest, main: () -> Unit): CodeGeneratorResponse {
        val stdin = System.`in`
        val stdout = System.out
        val output = ByteArrayOutputStream()
        System.setIn(ByteArrayInputStream(request.toByteArray()))
        System.setOut(PrintStream(output))
        try {
            main()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        // Parsed after the streams are restored, from everything main wrote and flushed.
        return CodeGeneratorResponse.parseFrom(output.toByteArray())
    }

    @Test
    fun unreal4_main_reads_custom_options_and_writes_into_the_target_of_the_parameter() {
        // The parameter GameSdk becomes the target folder. key.proto has no package, so the header
        // is Key.h and the type FPragma_Key.
        val request = CodeGeneratorRequest.newBuilder().setParameter("GameSdk").addFileToGenerate("key.proto")
        request.addProtoFileBuilder().setName("key.proto").addMessageType(
            DescriptorProto.newBuilder().setName("Key").addField(
                FieldDescriptorProto.newBuilder().setName("id").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_STRING)
                    .setOptions(FieldOptions.newBuilder().setExtension(exportAsKey, true))))

        val response = runPlugin(request.build()) { Unreal4SdkGenerator.main(arrayOf()) }

        // Without PragmaOptions in the parser's registry, export_as_key would read as unset and give FString.
        val header = response.fileList.single { it.name == "GameSdk/Public/Key.h" }.content
        // FName takes the NAME_None initializer.
        assertTrue("FName Id{NAME_None};" in header, header)
    }

    private fun javaPostRequest(folder: Path): CodeGeneratorRequest {
        // No file to generate is set, since JavaPostGenerator works on every proto file of the
        // request.
        val request = CodeGeneratorRequest.newBuilder().setParameter(folder.toString())
        // Package shop and file catalog.proto give shop/Catalog, the Java file the tests create.
        request.addProtoFileBuilder().setName("shop/catalog.proto").setPackage("shop")
            .addMessageType(DescriptorProto.newBuilder().setName("Offer"))
        // Has no Java file in the folder: the ignored package keeps main from looking for one.
        request.addProtoFileBuilder().setName("google/protobuf/timestamp.proto").setPackage("google.protobuf")
            .addMessageType(DescriptorProto.newBuilder().setName("Timestamp"))
        return request.build()
    }

    @Test
    fun javapost_main_inserts_above_each_insertion_point_with_its_indentation(@TempDir folder: Path) {
        val java = Files.createDirectories(folder.resolve("shop")).resolve("Catalog.java")
        // The insertion points are indented by four and two spaces, to check that each inserted
        // line copies its own point's indentation.
        java.writeText("""
            |public final class Catalog {
            |  public static final class Offer {
            |    // @@protoc_insertion_point(class_scope:shop.Offer)
            |  }
            |  // @@protoc_insertion_point(outer_class_scope)
            |}
            |""".trimMargin())

        // The argument google is the ignored package, so timestamp.proto is skipped.
        val response = runPlugin(javaPostRequest(folder)) { JavaPostGenerator.main(arrayOf("google")) }

        // main writes its insertions straight into the Java file and returns an empty response.
        assertEquals(0, response.fileCount)
        // The second MESSAGE_CLASSES line already starts with four spaces, so with the point's two
        // it ends up at six.
        assertEquals("""
            |public final class Catalog {
            |  public static final class Offer {
            |    public static final String PROTO_FULL_NAME = "shop.Offer";
            |    // @@protoc_insertion_point(class_scope:shop.Offer)
            |  }
            |  public static final java.util.List<Class<? extends com.google.protobuf.Message>> MESSAGE_CLASSES =
            |      java.util.Arrays.asList(Offer.class);
            |  // @@protoc_insertion_point(outer_class_scope)
            |}
            |""".trimMargin(), java.readText())
    }

    @Test
    fun javapost_main_stops_at_a_missing_insertion_point(@TempDir folder: Path) {
        Files.createDirectories(folder.resolve("shop")).resolve("Catalog.java").writeText("public final class Catalog {\n}\n")

        // The outer class insertion is the first one handled for Catalog.java, so it is the one
        // the failure names.
        val error = assertThrows<IllegalStateException> {
            runPlugin(javaPostRequest(folder)) { JavaPostGenerator.main(arrayOf("google")) }
        }
        assertTrue("outer_class_scope" in error.message!!, error.message)
    }
}
