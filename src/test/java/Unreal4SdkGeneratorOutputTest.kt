import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pragma.PragmaOptions.PragmaMessageType
import pragma.PragmaOptions.SdkVisibility
import pragma.PragmaOptions.pragmaMessageType
import pragma.PragmaOptions.sdkVisibility
import pragma.protoc.plugin.custom.Unreal4SdkGenerator

/** What the generated files say, where Unreal4SdkGeneratorTest checks which files there are. */
internal class Unreal4SdkGeneratorOutputTest : SdkGeneratorTest("Sdk") {
    /**
     * The generator gets no arguments, so only this request's types resolve. Results are keyed by
     * path, and all the expected paths lie under Sdk.
     */
    private fun generate(request: CodeGeneratorRequest.Builder) =
        Unreal4SdkGenerator().generate(generateTarget, request.build()).associate { it.name to it.content }

    /**
     * Sets both options explicitly. The default visibility, unspecified, counts as visible.
     */
    private fun serviceMessage(name: String, type: PragmaMessageType, visibility: SdkVisibility = SdkVisibility.SDK_VISIBILITY_UNSPECIFIED) =
        DescriptorProto.newBuilder().setName(name)
            .setOptions(MessageOptions.newBuilder().setExtension(pragmaMessageType, type).setExtension(sdkVisibility, visibility))

    @Test
    fun raw_service_has_a_method_per_request_with_its_response_and_a_delegate_per_notification() {
        // Only PartyRpc.proto is to be generated, and it sets no backend type option.
        val request = CodeGeneratorRequest.newBuilder().addFileToGenerate("PartyRpc.proto")
        request.addProtoFileBuilder().setName("PartyRpc.proto").setPackage("pragma.party")
            .addMessageType(serviceMessage("CreateRequest", PragmaMessageType.REQUEST))
            .addMessageType(serviceMessage("CreateResponse", PragmaMessageType.RESPONSE))
            .addMessageType(serviceMessage("LeaveRequest", PragmaMessageType.REQUEST))
            .addMessageType(serviceMessage("UpdatedNotification", PragmaMessageType.NOTIFICATION))
            .addMessageType(serviceMessage("SecretRequest", PragmaMessageType.REQUEST, SdkVisibility.HIDE))

        val output = generate(request)

        // The raw header and cpp are named after the service, not after the proto file.
        val header = output.getValue("Sdk/Public/PragmaPartyServiceRaw.h")
        assertTrue("class PRAGMASDK_API UPragmaPartyServiceRaw : public UObject" in header, header)
        assertTrue("DECLARE_DELEGATE_OneParam(FCreateDelegate, const FPragma_Party_CreateResponse&);" in header, header)
        assertTrue("void Create(const FPragma_Party_CreateRequest& Request, FCreateDelegate Delegate) const;" in header, header)
        // LeaveRequest has no LeaveResponse, so its delegate carries nothing.
        assertTrue("DECLARE_DELEGATE(FLeaveDelegate);" in header, header)
        assertTrue("DECLARE_MULTICAST_DELEGATE_OneParam(FUpdatedNotificationDelegate, const FPragma_Party_UpdatedNotification&);" in header, header)
        assertTrue("FUpdatedNotificationDelegate OnUpdatedNotification;" in header, header)
        val cpp = output.getValue("Sdk/Private/PragmaPartyServiceRaw.cpp")
        // No backend type is set, so the game macro is expected.
        assertTrue("IMPL_PRAGMA_GAME_METHOD(UPragmaPartyServiceRaw, Leave, FPragma_Party_LeaveRequest, FLeaveDelegate);" in cpp, cpp)
        val types = output.getValue("Sdk/Public/PragmaGeneratedTypes.h")
        // The types header includes the proto file's own header, PartyRpc.h, and names each type
        // by its full proto name without the leading dot.
        assertTrue("#include \"PartyRpc.h\"" in types, types)
        assertTrue("PRAGMA_GENERATED_TYPE(FPragma_Party_CreateResponse, \"pragma.party.CreateResponse\", RESPONSE);" in types, types)
        assertTrue("PRAGMA_GENERATED_TYPE(FPragma_Party_UpdatedNotification, \"pragma.party.UpdatedNotification\", NOTIFICATION);" in types, types)
        // SecretRequest is hidden, so it appears in no file, not even as a method.
        for (content in listOf(header, cpp, types)) assertFalse("Secret" in content, content)
    }

    @Test
    fun rtti_describes_each_oneof_case_as_its_enum_value_field_and_type() {
        val request = CodeGeneratorRequest.newBuilder().addFileToGenerate("Choice.proto")
        request.addProtoFileBuilder().setName("Choice.proto").setPackage("pragma")
            .addMessageType(descriptorProto(messageNumber = 1)
                .addOneofDecl(OneofDescriptorProto.newBuilder().setName("pick"))
                .addField(fieldDescriptorProto(messageNumber = 1, name = "a_text", type = Type.TYPE_STRING, oneofIndex = 0))
                .addField(fieldDescriptorProto(messageNumber = 2, name = "b_count", type = Type.TYPE_INT32, oneofIndex = 0)))

        val output = generate(request)

        val header = output.getValue("Sdk/Public/Choice.h")
        // The cases are numbered from 1 in field order after None = 0, with names in PascalCase.
        assertTrue("    None = 0,\n    AText = 1,\n    BCount = 2,\n" in header, header)
        assertTrue("EPragma_TestMessage1_PickType OneofType{static_cast<EPragma_TestMessage1_PickType>(0)};" in header, header)
        val rtti = output.getValue("Sdk/Private/PragmaGeneratedRtti.cpp")
        // Only one file has a oneof, so its header is the sole include at the top of the RTTI
        // file.
        assertTrue(rtti.startsWith("#include \"Choice.h\"\n"), rtti)
        assertTrue("IMPL_PRAGMA_ONEOF_CASE(FPragma_TestMessage1, Pick, EPragma_TestMessage1_PickType::AText, AText, FString);" in rtti, rtti)
        // a_text is a string without export_as_key and so becomes FString; b_count becomes int32.
        assertTrue("IMPL_PRAGMA_ONEOF_CASE(FPragma_TestMessage1, Pick, EPragma_TestMessage1_PickType::BCount, BCount, int32);" in rtti, rtti)
    }

    @Test
    fun header_includes_the_dependencies_this_run_generates_and_ignores_nested_messages_of_the_others() {
        // Options.proto is imported by Main.proto but is not listed to generate.
        val request = CodeGeneratorRequest.newBuilder().addFileToGenerate("Other.proto").addFileToGenerate("Main.proto")
        request.addProtoFileBuilder().setName("Other.proto").setPackage("pragma").addMessageType(descriptorProto(messageNumber = 1))
        // Like google/protobuf/descriptor.proto: imported, not generated, with a nested message.
        request.addProtoFileBuilder().setName("Options.proto").setPackage("pragma")
            .addMessageType(descriptorProto(messageNumber = 2).addNestedType(descriptorProto(messageNumber = 3)))
        request.addProtoFileBuilder().setName("Main.proto").setPackage("pragma")
            .addDependency("Other.proto").addDependency("Options.proto")
            .addMessageType(descriptorProto(messageNumber = 4)
                .addField(fieldDescriptorProto(messageNumber = 1, typeName = ".pragma.TestMessage1", name = "other"))
                .addField(fieldDescriptorProto(messageNumber = 2, typeName = ".pragma.TestMessage2", name = "options")))

        // Generation must not stop on Options.proto's nested message, because only files to
        // generate are turned into structs.
        val header = generate(request).getValue("Sdk/Public/Main.h")

        // No Options.h may appear: only Other.h, generated in this run, sits between CoreMinimal.h
        // and Main.generated.h.
        assertTrue("#include \"CoreMinimal.h\"\n#include \"Other.h\"\n#include \"Main.generated.h\"\n" in header, header)
        // TestMessage2 still resolves because names are registered from every proto file of the
        // request, and as a struct field it gets no initializer.
        assertTrue("FPragma_TestMessage2 Options;" in header, header)
    }
}
