/*
 * Tests that type mappings saved by earlier generator runs are read back from JSON files on disk
 * and used when generating. The first test writes three files into a temporary folder and checks
 * that the wrapper merges their entries and splits them into enum and message maps. The second
 * test builds a code generator request whose fields reference types that no proto in the request
 * defines. It checks that these types resolve only when the earlier file's path is passed to the
 * generator.
 */
package pragma.protoc.plugin.custom

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText

/** The PragmaProtosMap.json files of earlier runs, read from disk. */
class PragmaProtoFileWrapperTest {
    private val earlierMap = """{".old.Thing": "FPragma_Old_Thing", ".old.Kind": "EPragma_Old_Kind"}"""

    @Test
    fun reads_every_file_and_splits_enums_from_messages(@TempDir folder: Path) {
        val earlier = folder.resolve("PragmaProtosMap.json").apply { writeText(earlierMap) }
        val other = folder.resolve("Other.json").apply { writeText("""{".other.Thing": "TMap<FString, FPragma_Old_Thing>"}""") }
        // A file holding only whitespace adds nothing to the expected merged map, so the wrapper
        // must accept it without failing.
        val blank = folder.resolve("Blank.json").apply { writeText(" \n") }
        val wrapper = PragmaProtoFileWrapper(listOf(earlier, other, blank).map { it.toString() })

        // Parsed trees are compared so that key order and formatting of the produced JSON don't
        // matter.
        val json = ObjectMapper()
        assertEquals(
            json.readTree("""{".old.Thing": "FPragma_Old_Thing", ".old.Kind": "EPragma_Old_Kind", ".other.Thing": "TMap<FString, FPragma_Old_Thing>"}"""),
            json.readTree(wrapper.populateQualifiedToNativeTypeMap()))
        // Only the E-prefixed entry is expected among enums, while the TMap entry from Other.json
        // counts as a message.
        assertEquals(json.readTree("""{".old.Kind": "EPragma_Old_Kind"}"""), json.readTree(wrapper.populatePreviousEnumProtos()))
        assertEquals(
            json.readTree("""{".old.Thing": "FPragma_Old_Thing", ".other.Thing": "TMap<FString, FPragma_Old_Thing>"}"""),
            json.readTree(wrapper.populatePreviousMessageProtos()))
    }

    @Test
    fun generator_resolves_types_of_earlier_runs_only_from_the_files_it_is_given(@TempDir folder: Path) {
        val earlier = folder.resolve("PragmaProtosMap.json").apply { writeText(earlierMap) }
        val request = CodeGeneratorRequest.newBuilder().addFileToGenerate("new.proto")
        // The new message references .old.Thing and .old.Kind, which no proto file in this request
        // defines.
        request.addProtoFileBuilder().setName("new.proto").setPackage("pragma").addMessageType(
            DescriptorProto.newBuilder().setName("New")
                .addField(FieldDescriptorProto.newBuilder().setName("thing").setNumber(1)
                    .setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(".old.Thing"))
                .addField(FieldDescriptorProto.newBuilder().setName("kind").setNumber(2)
                    .setType(FieldDescriptorProto.Type.TYPE_ENUM).setTypeName(".old.Kind")))

        // Arguments starting with "--" are options, not files.
        val output = Unreal4SdkGenerator(arrayOf("--noCodegenServices=Old", earlier.toString())).generate("Sdk", request.build())

        // The field name thing comes out capitalized as Thing.
        val header = output.single { it.name == "Sdk/Public/New.h" }.content
        assertTrue("FPragma_Old_Thing Thing;" in header, header)
        // The enum field gets a default initializer that casts zero to the enum type.
        assertTrue("EPragma_Old_Kind Kind{static_cast<EPragma_Old_Kind>(0)};" in header, header)
        // Types from earlier runs are not written back into this run's map output.
        assertFalse(".old." in output.single { it.name == "PragmaProtosMap.json" }.content)

        // Without the earlier file, generation fails at the first unresolved field, thing with
        // number 1.
        val error = assertThrows<IllegalStateException> { Unreal4SdkGenerator().generate("Sdk", request.build()) }
        assertEquals("Unknown type '.old.Thing' for field named 'thing' @ field number '1'", error.message)
    }
}
