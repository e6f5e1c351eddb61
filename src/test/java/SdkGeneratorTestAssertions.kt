/*
 * Compares a CodeGeneratorResponse with expected files that are registered through chained
 * addExpectedFile calls. The file names must match in both directions, and then each file's
 * content check is handed to ExpectedFile.verify.
 */
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import org.junit.jupiter.api.Assertions.assertNotNull

const val whitespaceOrNewlinePattern = "(\\s|\\r|\\n|\\r\\n)"

class SdkGeneratorTestAssertions {
    private val expectedFiles = mutableListOf<ExpectedFile>()

    fun verify(responseFiles: Iterable<CodeGeneratorResponse.File>) {
        val cleanResponseFiles = responseFiles.filter { it.name != "PragmaProtosMap.json" }
        for (expectedFile in expectedFiles) {
            val file = cleanResponseFiles.firstOrNull { it.name == expectedFile.name }
            assertNotNull(file, "Expected file '${expectedFile.name}' to be present in CodeGeneratorResponse")
        }

        for (file in cleanResponseFiles) {
            val expectedFile = expectedFiles.firstOrNull { it.name == file.name }
            assertNotNull(expectedFile, "File '${file.name}' was not expected in CodeGeneratorResponse")
            // This line is only reached after assertNotNull passes, so the !! cannot throw; when
            // two expected files share a name, the first one is used.
            expectedFile!!.verify(file.content)
        }
    }

    fun verify(response: CodeGeneratorResponse) {
        verify(response.fileList)
    }

    fun addExpectedFile(file: ExpectedFile): SdkGeneratorTestAssertions {
        expectedFiles += file
        return this
    }
}
