import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldOptions
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileOptions
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import pragma.PragmaOptions.PragmaBackendType
import pragma.PragmaOptions.PragmaMessageType
import pragma.PragmaOptions.SdkVisibility
import pragma.PragmaOptions.backendType
import pragma.PragmaOptions.exportAsKey
import pragma.PragmaOptions.pragmaMessageType
import pragma.PragmaOptions.sdkVisibility
import pragma.PragmaOptions.unrealNamespace
import pragma.protoc.plugin.custom.PragmaProtoFileWrapper
import pragma.protoc.plugin.custom.Unreal4SdkGenerator
import pragma.protoc.plugin.custom.unrealOutputCppFilepath
import pragma.protoc.plugin.custom.unrealOutputHeaderFilepath

/**
 * Builds CodeGeneratorRequests in memory and checks which output files Unreal4SdkGenerator writes
 * and the types and fields each header declares. "test-sdk-unreal4" is passed to the base test
 * class.
 */
internal class Unreal4SdkGeneratorTest : SdkGeneratorTest("test-sdk-unreal4") {

    /**
     * Maps a request filename through the generator's own outputFilename before building the path.
     * Expected paths therefore follow its naming rule instead of hard-coding it.
     */
    private fun requestFilenameToOutputHeaderFilepath (requestFilename : String) : String {
        return unrealOutputHeaderFilepath(generateTarget, Unreal4SdkGenerator().outputFilename(requestFilename))
    }
    /**
     * Cpp counterpart of the header helper. It uses the same outputFilename mapping and then
     * unrealOutputCppFilepath, so a proto's header and cpp share one base name and differ only in
     * how the path is finished.
     */
    private fun requestFilenameToOutputCppFilepath (requestFilename : String) : String {
        return unrealOutputCppFilepath(generateTarget, Unreal4SdkGenerator().outputFilename(requestFilename))
    }

    /**
     * Calls the type-map step on its own, without generate, on a generator built with no
     * arguments.
     */
    @Test
    fun populateQualifiedToNativeTypeMap___empty_input() {
        val testObj = Unreal4SdkGenerator()

        testObj.populateQualifiedToNativeTypeMap(listOf())

        // With no input files the map stays empty and serializes to "{}".
        assertEquals("{}", testObj.pragmaProtoJson())
    }

    /**
     * A relaxed mock returns defaults for every unstubbed call. Only the wrapper's JSON is
     * stubbed, so the map entry resolves to TMap built from the mocked key and value strings
     * verbatim.
     */
    @Test
    fun populateQualifiedToNativeTypeMap() {
        // relaxed = true makes every wrapper method the generator calls return a default value
        // instead of throwing. That is why only one method needs stubbing below.
        val mockFileWrapper = mockk<PragmaProtoFileWrapper>(relaxed = true)
        // The native names FPragma_whatever and FPragma_stuff come back unchanged inside the
        // expected TMap. This shows the map entry's key and value native types are taken from this
        // JSON rather than derived again by the generator.
        val givenJsonString = """{"TypeName2": "FPragma_whatever", "TypeName3": "FPragma_stuff"}"""
        // Stubs only populateQualifiedToNativeTypeMap on the wrapper. Any other wrapper call the
        // generator makes during this test gets the relaxed default.
        every { mockFileWrapper.populateQualifiedToNativeTypeMap() }.returns(givenJsonString)
        // The two-argument constructor takes an argument array and the wrapper. The single
        // argument string is not asserted on anywhere in this test.
        val testObj = Unreal4SdkGenerator(arrayOf("whatpaththo"), mockFileWrapper)
        
        // The expected keys below show what fileDescriptor(1) declares: package Package1, enum
        // EnumName1, message MessageType1 and a map-typed MessageType2. Each qualified name starts
        // with a dot, as protoc writes resolved names.
        testObj.populateQualifiedToNativeTypeMap(listOf(fileDescriptor(1)))

        // Comparing parsed trees makes key order and whitespace irrelevant; only names and native
        // types must match.
        val expectedJsonObject = ObjectMapper().readTree(
        """{".Package1.EnumName1": "EPragma_Package1_EnumName1",
".Package1.MessageType1": "FPragma_Package1_MessageType1",
".Package1.MessageType2": "TMap<FPragma_whatever, FPragma_stuff>"}""")
        assertEquals(expectedJsonObject, testObj.pragmaProtoJsonObject())
    }

    @Test
    fun populatePreviousProtos() {
        // Relaxed again, so the unstubbed message-proto load returns a default without failing the
        // test.
        val mockFileWrapper = mockk<PragmaProtoFileWrapper>(relaxed = true)
        // The enum load is stubbed to an empty JSON object, so the generator sees no earlier enum
        // protos.
        every { mockFileWrapper.populatePreviousEnumProtos() }.returns("{}")
        // Two paths are passed in the argument array. The verify calls below do not check which
        // path reaches the wrapper or how often each load runs.
        val testObj = Unreal4SdkGenerator(arrayOf("path1", "path2"), mockFileWrapper)
        
        // Runs on its own, without generate or any other generator call first.
        testObj.populatePreviousProtos()

        // The test checks only that both previous-proto loads are invoked. The message call is
        // unstubbed and gets the relaxed-mock default.
        verify { mockFileWrapper.populatePreviousEnumProtos() }
        // verify checks that the call happened at least once. The order of the enum and message
        // loads is not checked, because verifySequence or verifyOrder is not used.
        verify { mockFileWrapper.populatePreviousMessageProtos() }
    }


    @Test
    fun generate_writes_PragmaGeneratedTypes_when_needed() {
        // The builder stays mutable so proto files and filesToGenerate entries can be appended one
        // by one before build.
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setPackage("pragma.test")
            .setName("TestFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("MessageType")
                    .setOptions(MessageOptions.newBuilder().setExtension(pragmaMessageType, PragmaMessageType.REQUEST))
            )
        // The name here matches setName above; protoc plugins produce output only for files named
        // in filesToGenerate.
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        // generate returns the output files. Later tests also read each entry's name and content
        // directly.
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions().addExpectedFile(
            ExpectedFile(
                unrealOutputHeaderFilepath (generateTarget, "PragmaGeneratedTypes")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(
                unrealOutputHeaderFilepath (generateTarget, "PragmaTestServiceRaw")))
            .addExpectedFile(ExpectedFile(
                unrealOutputCppFilepath (generateTarget, "PragmaTestServiceRaw")))
        assertion.verify(response)
    }

    @Test
    fun generate_excludes_messages_from_SDK_when_specified() {
        // Same request as the previous test except for the sdkVisibility option on the only
        // message.
        val request = CodeGeneratorRequest.newBuilder()
        // HIDE is added next to REQUEST on the same MessageOptions, so the message is still a
        // request but is marked as hidden from the SDK.
        request.addProtoFileBuilder()
            .setPackage("pragma.test")
            .setName("TestFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("MessageType")
                    .setOptions(
                        MessageOptions.newBuilder()
                            .setExtension(pragmaMessageType, PragmaMessageType.REQUEST)
                            .setExtension(sdkVisibility, SdkVisibility.HIDE)
                    )
            )
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
        // The difference from the previous test lies entirely in the files left out of this list.
        assertion.verify(response)
    }

    @Test
    fun RawService_h_cpp_with_Request_Response_and_Notifications() {
        // Three request files are added. Two of them use the service name Hello under different
        // package roots.
        val request = CodeGeneratorRequest.newBuilder()
        addRawServiceProtoDescriptor(request, "Hello")
        // With serviceNameIsPkgLeaf false the package is just "arbiter", yet the expected output
        // is ArbiterHiServiceRaw. The service part of the name follows the unrealNamespace option,
        // not the package leaf.
        addRawServiceProtoDescriptor(request, "Hi", serviceNameIsPkgLeaf = false, pkgRoot = "arbiter")
        addRawServiceProtoDescriptor(request, "Hello", serviceNameIsPkgLeaf = true, pkgRoot = "arbiter")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
        assertion.addExpectedFile(
            ExpectedFile(unrealOutputHeaderFilepath (generateTarget, "PragmaGeneratedTypes")))
        // Both Hello files are named HelloRpc.proto, and only one header and cpp pair is listed
        // for that name.
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HelloRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HelloRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HiRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HiRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputHeaderFilepath (generateTarget, "PragmaHelloServiceRaw")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputCppFilepath (generateTarget, "PragmaHelloServiceRaw")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputHeaderFilepath (generateTarget, "ArbiterHelloServiceRaw")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputCppFilepath (generateTarget, "ArbiterHelloServiceRaw")))
        // For pkgRoot arbiter and namespace Hi, with no leaf, the name is ArbiterHiServiceRaw.
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputHeaderFilepath (generateTarget, "ArbiterHiServiceRaw")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputCppFilepath (generateTarget, "ArbiterHiServiceRaw")))
        assertion.verify(response)
    }

    @Test
    fun RawService_not_generated_if_explicitly_marked_noCodegen() {
        val request = CodeGeneratorRequest.newBuilder()
        addRawServiceProtoDescriptor(request, "Hello")
        // Goodbye is the only service left out of the flag, so it acts as the control case.
        addRawServiceProtoDescriptor(request, "Goodbye")
        addRawServiceProtoDescriptor(request, "Hi", serviceNameIsPkgLeaf = false)
        // The package arbiter.Heya gives the prefix ArbiterHeya, which is also excluded.
        addRawServiceProtoDescriptor(request, "Heya", serviceNameIsPkgLeaf = true, pkgRoot = "arbiter")

        // --noCodegenServices takes a comma-separated list in the same root-plus-namespace form
        // used in the raw file names, without the ServiceRaw suffix.
        val generator = Unreal4SdkGenerator(arrayOf("--noCodegenServices=PragmaHello,PragmaHi,ArbiterHeya"))
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
        assertion.addExpectedFile(
                ExpectedFile(unrealOutputHeaderFilepath (generateTarget, "PragmaGeneratedTypes")))
        // Excluded services still get their per-proto header and cpp. Only the raw service pair is
        // dropped.
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HelloRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HelloRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("GoodbyeRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("GoodbyeRpc.proto")))

        // Hi is excluded by name even though its package has no service leaf, which shows the
        // exclusion matches the namespace-based prefix.
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HiRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HiRpc.proto")))

        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("HeyaRpc.proto")))
        assertion.addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("HeyaRpc.proto")))

        assertion.addExpectedFile(ExpectedFile(
                unrealOutputHeaderFilepath(generateTarget, "PragmaGoodbyeServiceRaw")))
        assertion.addExpectedFile(ExpectedFile(
                unrealOutputCppFilepath(generateTarget, "PragmaGoodbyeServiceRaw")))
        assertion.verify(response)
    }


    @Test
    fun RawService_cpp_uses_game_macro_for_files_marked_backendType_INVALID() {
        // This test and the two after it differ only in the backendType value and the macro they
        // look for.
        val request = CodeGeneratorRequest.newBuilder()
        // setOptions replaces the whole FileOptions message built by the helper, so the
        // unrealNamespace extension it set is gone here. Only the Raw.cpp macro is checked.
        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
                .setExtension(backendType, PragmaBackendType.INVALID))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // find returns the first output whose name contains "Raw.cpp"; this request has a single
        // service, so there is only one.
        val cpp = response.find { it.name.contains("Raw.cpp") }!!.content
        // INVALID falls back to the same game macro as GAME.
        assert("IMPL_PRAGMA_GAME_METHOD" in cpp)
    }

    @Test
    fun RawService_cpp_uses_game_macro_for_files_marked_backendType_GAME() {
        val request = CodeGeneratorRequest.newBuilder()
        // Like the INVALID case, setOptions replaces the helper's FileOptions. Only the backend
        // type differs here.
        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
            .setExtension(backendType, PragmaBackendType.GAME))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // If no output name contains Raw.cpp, the non-null assertion fails the test with a
        // NullPointerException before the macro check.
        val cpp = response.find { it.name.contains("Raw.cpp") }!!.content
        // A substring check on the whole cpp text: the macro only has to appear somewhere in the
        // file.
        assert("IMPL_PRAGMA_GAME_METHOD" in cpp)
    }

    @Test
    fun RawService_cpp_uses_social_macro_for_files_marked_backendType_SOCIAL() {
        val request = CodeGeneratorRequest.newBuilder()
        // The same request shape as the GAME test, so the SOCIAL value alone must change the
        // macro.
        addRawServiceProtoDescriptor(request, "Hello").setOptions(FileOptions.newBuilder()
            .setExtension(backendType, PragmaBackendType.SOCIAL))

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val cpp = response.find { it.name.contains("Raw.cpp") }!!.content
        // SOCIAL is the only backend type here that switches the Raw.cpp macro away from the game
        // one.
        assert("IMPL_PRAGMA_SOCIAL_METHOD" in cpp)
    }

    /**
     * Adds one RPC-style proto to the request and registers it for generation. The file gets
     * package pkgRoot.serviceName, or just pkgRoot when serviceNameIsPkgLeaf is false, the
     * unrealNamespace option set to serviceName, and three messages from descriptorProto(1..3)
     * tagged REQUEST, RESPONSE and NOTIFICATION. The file builder is returned so callers can
     * change it afterwards.
     */
    private fun addRawServiceProtoDescriptor(
            request: CodeGeneratorRequest.Builder,
            serviceName: String,
            serviceNameIsPkgLeaf: Boolean = true,
            pkgRoot: String = "pragma"
    ): FileDescriptorProto.Builder {

        // The name passed to addFileToGenerate must equal the file's setName value, e.g.
        // "HelloRpc.proto", or the file is not generated.
        request.addFileToGenerate("${serviceName}Rpc.proto")
        // addProtoFileBuilder returns a builder owned by the request builder. Changes a caller
        // makes to it later, such as setOptions, therefore show up when request.build() runs.
        return request.addProtoFileBuilder()
                .setName("${serviceName}Rpc.proto")
                .setPackage(
                        if (serviceNameIsPkgLeaf)
                            "$pkgRoot.$serviceName"
                        else pkgRoot
                )
                .setOptions(FileOptions.newBuilder().setExtension(unrealNamespace, serviceName))
                .addMessageType(
                        descriptorProto(1)
                                .setOptions(MessageOptions.newBuilder().setExtension(pragmaMessageType, PragmaMessageType.REQUEST))
                )
                .addMessageType(
                        descriptorProto(2)
                                .setOptions(MessageOptions.newBuilder().setExtension(pragmaMessageType, PragmaMessageType.RESPONSE))
                )
                .addMessageType(
                        descriptorProto(3)
                                .setOptions(MessageOptions.newBuilder().setExtension(pragmaMessageType, PragmaMessageType.NOTIFICATION))
                )
    }

    @Test
    fun generates_all_enum_types_in_a_file() {
        val request = CodeGeneratorRequest.newBuilder()
        // No package is set, so the enum names carry no namespace segment. EnumName1 becomes
        // EPragma_EnumName1.
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .addEnumType(enumDescriptor(1))
            .addEnumType(enumDescriptor(2))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        // Enums need no cpp: the expected list holds only the header.
        val response = generator.generate(generateTarget, request.build())

        // An enum-only file yields just the header; no cpp is expected, unlike the files with
        // messages.
        val assertion = SdkGeneratorTestAssertions().addExpectedFile(
            ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName1"))
                .addExpectedType(ExpectedUnreal4Enum("EPragma_EnumName2")))
        assertion.verify(response)
    }

    @Test
    fun generates_all_message_types_in_a_file() {
        val request = CodeGeneratorRequest.newBuilder()
        // Two messages with no fields and no package. Each must be declared in the header as
        // FPragma_ plus its name.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB"))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")))
        assertion.verify(response)
    }

    @Test
    fun generates_enum_values_with_correct_values_in_type_definition() {
        val request = CodeGeneratorRequest.newBuilder()

        // These values are passed to enumDescriptor(1) instead of its default values.
        val values = listOf(enumValueDescriptor(5), enumValueDescriptor(7))
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .addEnumType(enumDescriptor(1, values))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The test expects exactly these names and numbers from enumValueDescriptor(5) and (7):
        // EnumValue5 = 50 and EnumValue7 = 70. Numbering by position would give 0 and 1 and fail.
        val assertion = SdkGeneratorTestAssertions().addExpectedFile(
            ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                .addExpectedType(
                    ExpectedUnreal4Enum("EPragma_EnumName1")
                        .addExpectedEnumValue("EnumValue5", 50)
                        .addExpectedEnumValue("EnumValue7", 70)))
        assertion.verify(response)
    }

    @Test
    fun generates_default_initializer_values_for_enum_fields() {
        val request = CodeGeneratorRequest.newBuilder()

        // Going by the scale in the previous test, values 1 and 2 become EnumValue1 = 10 and
        // EnumValue2 = 20.
        val values = listOf(enumValueDescriptor(1), enumValueDescriptor(2))
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma")
            .addEnumType(enumDescriptor(1, values))
            .addMessageType(
                DescriptorProto.newBuilder().setName("TestMessage")
                    .addField(
                        fieldDescriptorProto(1,
                            typeName = ".pragma.EnumName1",
                            name = "test_enum",
                            type = FieldDescriptorProto.Type.TYPE_ENUM)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The expected initializer is a cast of 0, not the first declared value EnumValue1 = 10.
        // The default is therefore the enum's raw zero, even though no declared value equals 0.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
            .addExpectedFile(
                ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                    .addExpectedType(
                        ExpectedUnreal4Enum("EPragma_EnumName1")
                            .addExpectedEnumValue("EnumValue1", 10)
                            .addExpectedEnumValue("EnumValue2", 20)
                    )
                    .addExpectedType(
                        ExpectedUnreal4Message("FPragma_TestMessage")
                            .addExpectedField(
                                "EPragma_EnumName1", "TestEnum", "static_cast<EPragma_EnumName1>(0)")))
        assertion.verify(response)
    }

    @Test
    fun generates_fields_for_basic_types_with_correct_native_types() {
        val request = CodeGeneratorRequest.newBuilder()
        // No package, and three scalar fields numbered 1 to 3, each with no typeName, so only the
        // scalar kind decides the native type.
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("TestMessage")
                    .addField(fieldDescriptorProto(1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                    .addField(fieldDescriptorProto(2, name = "test_int", type = FieldDescriptorProto.Type.TYPE_INT32))
                    .addField(fieldDescriptorProto(3, name = "test_bool", type = FieldDescriptorProto.Type.TYPE_BOOL)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // FString carries no initializer while int32 and bool are zeroed. snake_case field names
        // become PascalCase, so test_str becomes TestStr.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                                .addExpectedField("FString", "TestStr")
                                .addExpectedField("int32", "TestInt", "0")
                                .addExpectedField("bool", "TestBool", "false")))
        assertion.verify(response)
    }

    @Test
    fun generates_fields_for_user_types_with_correct_native_types() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageA")
                                .addField(fieldDescriptorProto(1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                )
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageB")
                                .addField(fieldDescriptorProto(2, typeName = ".pragma.TestMessageA", name = "test_message_a"))
                )
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // A message-typed field is expected by value as the other message's struct type, with no
        // initializer argument passed to addExpectedField.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA")
                                .addExpectedField("FString", "TestStr"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")
                                .addExpectedField("FPragma_TestMessageA", "TestMessageA")))
        assertion.verify(response)
    }

    @Test
    fun includes__namespace__in_the_type_based_on_the_package_leaf() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("helloServicePB.proto")
                .setPackage("pragma.hello")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        request.addProtoFileBuilder()
                .setName("test.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        // Both files are listed, so each gets its own header and cpp with one of the two
        // TestMessage types.
        request.addFileToGenerate("helloServicePB.proto")
        request.addFileToGenerate("test.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("helloServicePB.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("helloServicePB.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_Hello_TestMessage")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("test.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("test.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")))
        assertion.verify(response)
    }

    @Test
    fun generates_TArray_types_for_repeated_fields() {
        val request = CodeGeneratorRequest.newBuilder()
        // The label is set explicitly here. Fields in the other tests use fieldDescriptorProto's
        // default and come out as single values, not arrays.
        request.addProtoFileBuilder()
            .setName("testFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("TestMessage")
                    .addField(
                        fieldDescriptorProto(1,
                            name = "test_strings",
                            type = FieldDescriptorProto.Type.TYPE_STRING,
                            label = FieldDescriptorProto.Label.LABEL_REPEATED)))
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // LABEL_REPEATED wraps the element type, so a repeated string becomes TArray<FString>.
        val assertion = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
            .addExpectedFile(
                ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                    .addExpectedType(
                        ExpectedUnreal4Message("FPragma_TestMessage")
                            .addExpectedField("TArray<FString>", "TestStrings")))
        assertion.verify(response)
    }

    @Test
    fun generates_TMap_types_for_proto_map_fields() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("testFile.proto")
                .setPackage("pragma")
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageA")
                                .addField(fieldDescriptorProto(1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                )
                .addMessageType(
                        DescriptorProto.newBuilder()
                                .setName("TestMessageB")
                                .addMapType(2, "pragma", "TestMessageB", "test_string_map", ".pragma.TestMessageA")
                )
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // A proto map field becomes TMap<key, value>; here the string key becomes FString and the
        // message value FPragma_TestMessageA.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
                .addExpectedFile(
                        ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                                .addExpectedType(
                                        ExpectedUnreal4Message("FPragma_TestMessageA")
                                                .addExpectedField("FString", "TestStr"))
                                .addExpectedType(
                                        ExpectedUnreal4Message("FPragma_TestMessageB")
                                                .addExpectedField("TMap<FString, FPragma_TestMessageA>", "TestStringMap")))
        assertion.verify(response)
    }

    /**
     * The map's value type TestMessageA is declared after its owner TestMessageB. The field must
     * still resolve, so native type names are known before any field is emitted.
     */
    @Test
    fun generates_TMap_types_for_messages_declare_after_the_map() {
        val request = CodeGeneratorRequest.newBuilder()
        // TestMessageB, which holds the map, is added before TestMessageA, the map's value type.
        request.addProtoFileBuilder()
                .setName("testFile.proto")
                .setPackage("pragma")
                .addMessageType(
                        DescriptorProto.newBuilder()
                                .setName("TestMessageB")
                                .addMapType(1, "pragma", "TestMessageB", "test_string_map", ".pragma.TestMessageA")
                )
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageA")
                                .addField(fieldDescriptorProto(3, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                )
        request.addFileToGenerate("testFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // ExpectedFile is built here without the true argument that the reorder tests pass.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("testFile.proto")))
                .addExpectedFile(
                        ExpectedFile(requestFilenameToOutputHeaderFilepath("testFile.proto"))
                                .addExpectedType(
                                        ExpectedUnreal4Message("FPragma_TestMessageA")
                                                .addExpectedField("FString", "TestStr"))
                                .addExpectedType(
                                        ExpectedUnreal4Message("FPragma_TestMessageB")
                                                .addExpectedField("TMap<FString, FPragma_TestMessageA>", "TestStringMap")))
        assertion.verify(response)
    }

    @Test
    fun reorders_messages_in_dependency_order() {
        val request = CodeGeneratorRequest.newBuilder()
        // Declared C, A, B. The chain runs C to B through test_message_B and B to A through
        // test_message_a.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageC")
                        .addField(fieldDescriptorProto(1, typeName =".pragma.TestMessageB", name = "test_message_B"))
                )
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageA"))
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageB")
                        .addField(fieldDescriptorProto(2, typeName =".pragma.TestMessageA", name = "test_message_a"))
                )
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // C holds B and B holds A, so the header order is A, B, C. The proto declaration order C,
        // A, B does not satisfy that.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), true)
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageC")))
        assertion.verify(response)
    }

    @Test
    fun reorders_messages_used_in_a_map_in_dependency_order() {
        val request = CodeGeneratorRequest.newBuilder()
        // No field names another message directly. B's dependencies on A and C come only through
        // the value types of its two maps.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageA")
                )
                .addMessageType(
                        DescriptorProto.newBuilder()
                                .setName("TestMessageB")
                                .addMapType(1, "pragma", "TestMessageB", "test_map_a", ".pragma.TestMessageA")
                                .addMapType(2, "pragma", "TestMessageB", "test_map_c", ".pragma.TestMessageC")
                )
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessageC"))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // B holds maps of both A and C, so C and A must precede B. C comes first even though it is
        // declared last in the proto file.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"), true)
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageC"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")))
        assertion.verify(response)
    }

    @Test
    fun generates_native_types_for_messages_from_other_files() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
                .setName("TestOtherFile.proto")
                .setPackage("pragma")
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageA")
                                .addField(fieldDescriptorProto(1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                )
        // addDependency records the other file by name, as protoc does for an import.
        request.addProtoFileBuilder()
                .setName("TestFile.proto")
                .setPackage("pragma")
                .addDependency("TestOtherFile.proto")
                .addMessageType(
                        DescriptorProto.newBuilder().setName("TestMessageB")
                                .addField(fieldDescriptorProto(1, typeName = ".pragma.TestMessageA", name = "test_message_a"))
                )
        // Both files are listed for generation, so each gets its own header and cpp pair.
        request.addFileToGenerate("TestOtherFile.proto")
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // TestMessageB's field resolves to a type declared in TestOtherFile.proto, which
        // TestFile.proto lists as a dependency.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestOtherFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestOtherFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageA")
                                .addExpectedField("FString", "TestStr")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessageB")
                                .addExpectedField("FPragma_TestMessageA", "TestMessageA")))
        assertion.verify(response)
    }

    @Test
    fun does_not_generate_files_with_no_messages_or_enums() {
        val request = CodeGeneratorRequest.newBuilder()
        // ExcludedFile.proto has only a name: no package, no messages and no enums. It is still
        // listed in addFileToGenerate on the next line.
        request.addProtoFileBuilder().setName("ExcludedFile.proto")
        request.addFileToGenerate("ExcludedFile.proto")
        request.addProtoFileBuilder()
                .setName("IncludedFile.proto")
                .addMessageType(DescriptorProto.newBuilder().setName("TestMessage"))
        // IncludedFile.proto sets no package either, which is why its message expects just
        // FPragma_TestMessage.
        request.addFileToGenerate("IncludedFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // A file with no messages or enums produces no output at all, not even a header. Without a
        // package the type name has no namespace segment.
        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("IncludedFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("IncludedFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")))
        assertion.verify(response)
    }

    @Test
    fun errors_on_nested_messages____currently_unsupported_because_Unreal_does_not_support_nested_USTRUCTs() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder().setName("ExcludedFile.proto")
        request.addFileToGenerate("ExcludedFile.proto")
        // addNestedType places descriptorProto(2) inside descriptorProto(1). That nesting is the
        // condition this test exercises.
        request.addProtoFileBuilder()
                .setName("IncludedFile.proto")
                .setPackage("pragma")
                .addMessageType(
                    descriptorProto(1)
                        .addNestedType(
                            descriptorProto(2)
                                .addField(fieldDescriptorProto(1, name = "test_str", type = FieldDescriptorProto.Type.TYPE_STRING))
                        )
                        .addField(
                            fieldDescriptorProto(2,
                                typeName = ".pragma.TestMessage.NestedMessage",
                                name = "test_nested_message"
                            )
                        )
                )
        request.addFileToGenerate("IncludedFile.proto")

        // Nested types make generate throw for the whole request, including the file with no
        // messages. No partial output is returned.
        Assertions.assertThrows(IllegalStateException::class.java) {
            // JUnit's assertThrows passes for IllegalStateException or any subclass and fails if
            // generate returns normally.
            Unreal4SdkGenerator().generate(generateTarget, request.build())
        }
    }

    /**
     * A bare word and a dotted fully qualified name both fail. testObj has never been given any
     * files, so neither name is in its type map and buildMessageType throws instead of guessing a
     * type.
     */
    @ParameterizedTest
    @ValueSource(strings = ["ExtraWords", ".pragma.somenamespace.ext.namedbadly"])
    fun buildMessageTypeForMissingValue(value : String) {
        val testObj = Unreal4SdkGenerator()

        // The typeName is either a bare word or a dotted qualified name, as supplied by the
        // ValueSource.
        val field =
            fieldDescriptorProto(messageNumber = 1, typeName = value)

        // The reified Kotlin assertThrows returns the thrown exception, so its message can be
        // compared in full.
        val exception = assertThrows<IllegalStateException> {
            testObj.buildMessageType(field)
        }
        // The 'name1' and '42' in the message are the defaults fieldDescriptorProto fills in when
        // only messageNumber and typeName are given.
        assertEquals("Unknown type '$value' for field named 'name1' @ field number '42'", exception.message)
    }


    @Test
    fun messages_do_not_include_fields_that_are_part_of_a_oneof() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma")
            .addMessageType(descriptorProto(messageNumber = 1)
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("imaoneof"))
                .addField(fieldDescriptorProto(messageNumber = 1,
                    name = "not_in_oneof", type = FieldDescriptorProto.Type.TYPE_STRING))
                .addField(fieldDescriptorProto(messageNumber = 2,
                    name = "inside_oneof", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 0)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        val assertion = SdkGeneratorTestAssertions()
                .addExpectedFile(
                        ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedRtti")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
                .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                        .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage1")
                                .addExpectedField("FString", "NotInOneof")
                                .addExpectedMissingField("FString", "InsideOneof")))
        assertion.verify(response)
    }

    @Test
    fun message_oneof___generates_an_enum_and_struct_for_each_oneof() {
        val request = CodeGeneratorRequest.newBuilder()
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma.namespace")
            .addMessageType(descriptorProto(messageNumber = 1)
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_0"))
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_1"))
                .addField(fieldDescriptorProto(messageNumber = 1,
                    name = "value_0a", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 0))
                .addField(fieldDescriptorProto(messageNumber = 2,
                    name = "value_0b", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 0))
                .addField(fieldDescriptorProto(messageNumber = 3,
                    name = "value_1a", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 1))
                .addField(fieldDescriptorProto(messageNumber = 1,
                    name = "value_1b", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 1)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // Each oneof expects an enum named Owner_OneofPascalType and a struct named
        // Owner_OneofPascal. For example, oneof_0 becomes Oneof0, giving
        // EPragma_Namespace_TestMessage1_Oneof0Type and FPragma_Namespace_TestMessage1_Oneof0.
        val assertion = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedRtti")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1"))
                .addExpectedType(ExpectedUnreal4Enum("EPragma_Namespace_TestMessage1_Oneof0Type"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1_Oneof0"))
                .addExpectedType(ExpectedUnreal4Enum("EPragma_Namespace_TestMessage1_Oneof1Type"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1_Oneof1")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))

        assertion.verify(response)
    }

    @Test
    fun message_oneof___owning_type_has_a_member_of_the_oneof_type() {
        val request = CodeGeneratorRequest.newBuilder()
        // The same request as the previous test. This one checks the owner's members instead of
        // the extra types.
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .setPackage("pragma.namespace")
            .addMessageType(descriptorProto(messageNumber = 1)
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_0"))
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("oneof_1"))
                .addField(fieldDescriptorProto(messageNumber = 1,
                    name = "value_0a", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 0))
                .addField(fieldDescriptorProto(messageNumber = 2,
                    name = "value_0b", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 0))
                .addField(fieldDescriptorProto(messageNumber = 3,
                    name = "value_1a", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 1))
                .addField(fieldDescriptorProto(messageNumber = 1,
                    name = "value_1b", type = FieldDescriptorProto.Type.TYPE_STRING,
                    oneofIndex = 1)))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The owner holds one member per oneof, typed as that oneof's struct and named after the
        // oneof, e.g. Oneof0.
        val assertion = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(unrealOutputCppFilepath(generateTarget, "PragmaGeneratedRtti")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_Namespace_TestMessage1")
                    .addExpectedField("FPragma_Namespace_TestMessage1_Oneof0", "Oneof0")
                    .addExpectedField("FPragma_Namespace_TestMessage1_Oneof1", "Oneof1")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))

        assertion.verify(response)
    }

    @Test
    fun writes_strings_as_FName_if_field_option__export_as_key__is_true() {
        val request = CodeGeneratorRequest.newBuilder()
        // No package. Each field sets typeName TypeName and type TYPE_STRING, and the expected
        // FName and FString show that the string kind decides the native type.
        request.addProtoFileBuilder()
            .setName("TestFile.proto")
            .addMessageType(
                DescriptorProto.newBuilder().setName("TestMessage")
                    .addField(FieldDescriptorProto.newBuilder().setName("test_key").setTypeName("TypeName")
                        .setType(FieldDescriptorProto.Type.TYPE_STRING)
                        .setOptions(FieldOptions.newBuilder().setExtension(exportAsKey, true)))
                    .addField(FieldDescriptorProto.newBuilder().setName("test_str").setTypeName("TypeName")
                        .setType(FieldDescriptorProto.Type.TYPE_STRING)
                        .setOptions(FieldOptions.newBuilder().setExtension(exportAsKey, false))))
        request.addFileToGenerate("TestFile.proto")

        val generator = Unreal4SdkGenerator()
        val response = generator.generate(generateTarget, request.build())

        // The key field expects FName initialised to NAME_None. exportAsKey false leaves a plain
        // FString with no initializer, the same as string fields that never set the option.
        val assertion = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile(requestFilenameToOutputCppFilepath("TestFile.proto")))
            .addExpectedFile(ExpectedFile(requestFilenameToOutputHeaderFilepath("TestFile.proto"))
                .addExpectedType(ExpectedUnreal4Message("FPragma_TestMessage")
                    .addExpectedField("FName", "TestKey", "NAME_None")
                    .addExpectedField("FString", "TestStr")))
        assertion.verify(response)

    }
}
