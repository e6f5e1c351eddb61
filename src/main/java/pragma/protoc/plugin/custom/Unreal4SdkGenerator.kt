package pragma.protoc.plugin.custom

import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto
import com.google.protobuf.ExtensionRegistry
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import pragma.PragmaOptions
import pragma.PragmaOptions.PragmaBackendType
import pragma.PragmaOptions.PragmaMessageType
import pragma.PragmaOptions.SdkVisibility

/**
 * Headers go under Public and sources under Private of the target folder: target "Sdk" and name
 * "Choice" give "Sdk/Public/Choice.h".
 */
fun unrealOutputHeaderFilepath(target: String, name: String) = "$target/Public/$name.h"

fun unrealOutputCppFilepath(target: String, name: String) = "$target/Private/$name.cpp"

private const val NO_CODEGEN_SERVICES = "--noCodegenServices="

private val SERVICE_MESSAGE_TYPES = setOf(PragmaMessageType.REQUEST, PragmaMessageType.RESPONSE, PragmaMessageType.NOTIFICATION)

/**
 * Brace initializers for the scalar native types. A type missing here, such as FString, TArray,
 * TMap or a struct, gets no initializer in property.
 */
private val ZERO_INITIALIZERS = mapOf(
    "bool" to "{false}", "FName" to "{NAME_None}", "int32" to "{0}", "int64" to "{0}",
    "uint32" to "{0}", "uint64" to "{0}", "float" to "{0}", "double" to "{0}"
)

/**
 * Turns a protoc request into the C++ of the Unreal 4 SDK: UENUMs and USTRUCTs per proto file, the raw service
 * classes, PragmaGeneratedTypes.h, PragmaGeneratedRtti.cpp and PragmaProtosMap.json. Arguments that do not start
 * with "--" name the PragmaProtosMap.json files of earlier runs.
 */
class Unreal4SdkGenerator(
    args: Array<String> = arrayOf(),
    private val fileWrapper: PragmaProtoFileWrapper = PragmaProtoFileWrapper(args.filterNot { it.startsWith("--") })
) {
    private val noCodegenServices =
        args.lastOrNull { it.startsWith(NO_CODEGEN_SERVICES) }?.removePrefix(NO_CODEGEN_SERVICES)?.split(',').orEmpty()
    private val qualifiedToNativeTypeMap = LinkedHashMap<String, String>()
    // Earlier runs' entries, split by populatePreviousProtos into enums and everything else.
    // buildMessageType falls back on them for types this request does not define.
    private var previousEnumProtos = mapOf<String, String>()
    private var previousMessageProtos = mapOf<String, String>()

    fun generate(target: String, request: CodeGeneratorRequest): List<CodeGeneratorResponse.File> {
        // The earlier maps must be loaded before any buildMessageType call, and every name of the
        // request registered before any header is written, because header, property and the raw
        // service code all resolve field types through them.
        populatePreviousProtos()
        // Every proto file of the request is registered, not only those to generate, so fields may
        // use types from imported files.
        populateQualifiedToNativeTypeMap(request.protoFileList)

        // A file with neither messages nor enums is skipped entirely and gets no header.
        val files = request.protoFileList.filter {
            it.name in request.fileToGenerateList && (it.messageTypeCount > 0 || it.enumTypeCount > 0)
        }
        // Proto names of the files written in this run. A header includes only the dependencies
        // found in this set.
        val headers = files.map { it.name }.toSet()
        val output = mutableListOf<CodeGeneratorResponse.File>()
        val rtti = StringBuilder()
        val rttiIncludes = LinkedHashSet<String>()
        val generatedTypes = StringBuilder()
        val generatedTypesIncludes = LinkedHashSet<String>()

        for (file in files) {
            val name = outputFilename(file.name)
            val messages = file.messageTypeList.filter(::isVisible)
            output += outputFile(unrealOutputHeaderFilepath(target, name), header(file, messages, headers))
            // messageTypeCount also counts hidden messages, so a file whose messages are all
            // hidden still gets a cpp.
            if (file.messageTypeCount > 0) {
                output += outputFile(unrealOutputCppFilepath(target, name), "#include \"$name.h\"\n")
            }

            for (message in messages) {
                val owner = nativeType(file, message)
                // Every oneof adds the file's header to the RTTI includes, which the LinkedHashSet
                // keeps unique. Each case field adds one line, e.g.
                // IMPL_PRAGMA_ONEOF_CASE(FPragma_TestMessage1, Pick,
                // EPragma_TestMessage1_PickType::AText, AText, FString).
                message.oneofDeclList.forEachIndexed { index, oneof ->
                    rttiIncludes += name
                    for (field in oneofCases(message, index)) {
                        val case = field.name.snakeToPascal()
                        rtti.append("IMPL_PRAGMA_ONEOF_CASE($owner, ${oneof.name.snakeToPascal()}, ${oneofEnum(owner, oneof)}::$case, ")
                            .append("$case, ${buildMessageType(field)});\n")
                    }
                }
            }

            val serviceMessages = messages.filter { messageType(it) in SERVICE_MESSAGE_TYPES }
            // A file without service messages gets neither generated types nor raw service files.
            if (serviceMessages.isEmpty()) continue
            generatedTypesIncludes += name
            for (message in serviceMessages) {
                val fullName = qualifiedName(file, message.name).drop(1)
                generatedTypes.append("PRAGMA_GENERATED_TYPE(${nativeType(file, message)}, \"$fullName\", ${messageType(message)});\n")
            }
            val service = file.`package`.substringBefore('.').snakeToPascal() + namespace(file)
            if (service !in noCodegenServices) {
                output += outputFile(unrealOutputHeaderFilepath(target, "${service}ServiceRaw"), rawHeader(service, file, name, serviceMessages))
                output += outputFile(unrealOutputCppFilepath(target, "${service}ServiceRaw"), rawCpp(service, file, serviceMessages))
            }
        }

        if (rtti.isNotEmpty()) {
            output += outputFile(unrealOutputCppFilepath(target, "PragmaGeneratedRtti"), includes(rttiIncludes) + "\n$rtti")
        }
        if (generatedTypes.isNotEmpty()) {
            output += outputFile(
                unrealOutputHeaderFilepath(target, "PragmaGeneratedTypes"),
                "#pragma once\n\n#include \"CoreMinimal.h\"\n${includes(generatedTypesIncludes)}\n$generatedTypes"
            )
        }
        // The name map is always written, at the root of the output rather than under the target.
        // It holds the names this generator registered, not the entries read from earlier runs.
        output += outputFile("PragmaProtosMap.json", pragmaProtoJson())
        return output
    }

    fun outputFilename(protoFileName: String) = protoBaseNameToPascal(protoFileName)

    /** The C++ type of a field: TArray for repeated fields, the TMap registered for a map entry. */
    fun buildMessageType(field: FieldDescriptorProto): String {
        // Enum fields fall back on earlier enums and all other fields on earlier messages and map
        // entries. Scalar types never look in the maps.
        val type = nativeType(field, if (field.type == Type.TYPE_ENUM) previousEnumProtos else previousMessageProtos)
        // A map field is repeated in the descriptor but is already a TMap, so only other repeated
        // fields are wrapped, e.g. repeated int32 gives TArray<int32>.
        return if (field.label == Label.LABEL_REPEATED && !type.startsWith("TMap<")) "TArray<$type>" else type
    }

    /**
     * Maps the qualified name of every message, map entry and enum of the files to its native type. Map entries
     * become TMap<Key, Value>, resolved once all names are known, from this request or from earlier runs.
     */
    fun populateQualifiedToNativeTypeMap(files: List<FileDescriptorProto>) {
        // Key and value types of map entries may name types from earlier runs, so the full earlier
        // map is read here.
        val previous = readJsonMap(fileWrapper.populateQualifiedToNativeTypeMap())
        val mapEntries = LinkedHashMap<String, DescriptorProto>()
        for (file in files) {
            // Enums are registered before any map entry is resolved, so a map value may be an enum
            // from any file.
            file.enumTypeList.forEach { qualifiedToNativeTypeMap[qualifiedName(file, it.name)] = nativeName("EPragma", file, it.name) }
            for (message in file.messageTypeList.filter(::isVisible)) {
                val name = qualifiedName(file, message.name)
                // A map entry is only collected here and typed after the loop, once every file's
                // enums and messages are registered, so its value may be a message declared in a
                // later file.
                if (message.options.mapEntry) mapEntries[name] = message else qualifiedToNativeTypeMap[name] = nativeType(file, message)
                message.nestedTypeList.filter { it.options.mapEntry }.forEach { mapEntries["$name.${it.name}"] = it }
            }
        }
        for ((name, entry) in mapEntries) {
            val (key, value) = listOf("key", "value").map { nativeType(mapEntryField(entry, it), previous) }
            qualifiedToNativeTypeMap[name] = "TMap<$key, $value>"
        }
    }

    fun populatePreviousProtos() {
        // Entries whose native name starts with EPragma count as enums. All others count as
        // messages, TMap entries included.
        previousEnumProtos = readJsonMap(fileWrapper.populatePreviousEnumProtos())
        previousMessageProtos = readJsonMap(fileWrapper.populatePreviousMessageProtos())
    }

    fun pragmaProtoJson(): String = jsonMapper.writeValueAsString(qualifiedToNativeTypeMap)

    fun pragmaProtoJsonObject(): JsonNode = jsonMapper.valueToTree(qualifiedToNativeTypeMap)

    private fun header(file: FileDescriptorProto, messages: List<DescriptorProto>, headers: Set<String>): String {
        val text = StringBuilder("#pragma once\n\n#include \"CoreMinimal.h\"\n")
        // Only dependencies generated in this run are included, under their PascalCase header
        // names. Other imports, such as an options file, get no include.
        text.append(includes(file.dependencyList.filter { it in headers }.map(::outputFilename)))
        // Unreal's header tool requires the .generated.h include to come last.
        text.append("#include \"${outputFilename(file.name)}.generated.h\"\n\n")
        // Enums are written before all structs, so any struct may hold them.
        for (enum in file.enumTypeList) {
            text.append(uenum(nativeName("EPragma", file, enum.name), enum.valueList.map { it.name to it.number }))
        }

        // Each struct follows the structs it holds: an edge goes from the used message to its user.
        val graph = DirectedUniqueGraph<String>()
        // The vertices are this file's visible messages in declaration order. Types from other
        // files are not vertices, so fields using them add no edge.
        val byName = messages.associateBy { qualifiedName(file, it.name) }
        byName.keys.forEach { graph.addVertex(it) }
        for ((name, message) in byName) {
            for (field in message.fieldList) {
                // For a map field the used type is the entry's value type, since the field's own
                // type name is the nested entry and the TMap needs its value struct declared
                // first.
                val entry = message.nestedTypeList.firstOrNull { it.options.mapEntry && "$name.${it.name}" == field.typeName }
                val used = entry?.let { mapEntryField(it, "value") }?.typeName ?: field.typeName
                if (graph.containsVertex(used)) graph.addEdge(used, name)
            }
        }
        // Reverse post-order puts used structs first. If B holds an A, visiting A reaches B, the
        // post-order is [B, A], and reversed it is [A, B]. Unrelated messages come out in reverse
        // declaration order: A then B with no edges gives [B, A].
        graph.topologicalSort().values.forEach { text.append(ustructs(file, byName.getValue(it))) }
        return text.toString()
    }

    /** The oneof enums and structs of a message, then its own USTRUCT. */
    private fun ustructs(file: FileDescriptorProto, message: DescriptorProto): String {
        val owner = nativeType(file, message)
        // Only map entries may be nested. Any other nested message stops generation with an error.
        message.nestedTypeList.firstOrNull { !it.options.mapEntry }?.let {
            error("Nested message '${it.name}' in '$owner': Unreal does not support nested USTRUCTs")
        }
        val text = StringBuilder()
        val fields = StringBuilder()
        // Plain fields come first, then one member per oneof, each in declaration order.
        message.fieldList.filterNot { it.hasOneofIndex() }.forEach { fields.append(property(it)) }
        message.oneofDeclList.forEachIndexed { index, oneof ->
            val member = oneof.name.snakeToPascal()
            val enum = oneofEnum(owner, oneof)
            val cases = oneofCases(message, index)
            // None is 0 and the cases count from 1 in field order: oneof pick with a_text and
            // b_count gives None = 0, AText = 1, BCount = 2.
            text.append(uenum(enum, listOf("None" to 0) + cases.mapIndexed { case, field -> field.name.snakeToPascal() to case + 1 }))
            val caseFields = cases.joinToString("") { property(it) }
            // Each oneof becomes a wrapper struct Owner_Member holding the case enum, which starts
            // at None, plus every case field. It is written before the owner struct, which holds
            // it as a member.
            text.append(ustruct("${owner}_$member", "    UPROPERTY()\n    $enum OneofType{static_cast<$enum>(0)};\n$caseFields"))
            fields.append("    UPROPERTY()\n    ${owner}_$member $member;\n")
        }
        return text.append(ustruct(owner, fields.toString())).toString()
    }

    private fun property(field: FieldDescriptorProto): String {
        val type = buildMessageType(field)
        // For example, bool field flag gives "bool Flag{false};", an enum gets a static_cast of 0,
        // and repeated fields and FString get nothing.
        val initializer = when {
            field.label == Label.LABEL_REPEATED -> ""
            field.type == Type.TYPE_ENUM -> "{static_cast<$type>(0)}"
            else -> ZERO_INITIALIZERS[type].orEmpty()
        }
        return "    UPROPERTY()\n    $type ${field.name.snakeToPascal()}$initializer;\n"
    }

    private fun rawHeader(service: String, file: FileDescriptorProto, name: String, messages: List<DescriptorProto>): String {
        val text = StringBuilder("#pragma once\n\n#include \"CoreMinimal.h\"\n#include \"$name.h\"\n")
            .append("#include \"${service}ServiceRaw.generated.h\"\n\n")
            .append("UCLASS()\nclass PRAGMASDK_API U${service}ServiceRaw : public UObject\n{\n    GENERATED_BODY()\n\npublic:\n")
        // Responses are matched to requests by name only: FooRequest pairs with FooResponse.
        val responses = messages.filter { messageType(it) == PragmaMessageType.RESPONSE }.associateBy { it.name }
        for (request in messages.filter { messageType(it) == PragmaMessageType.REQUEST }) {
            // A request name without the Request suffix is used whole, so Ping would look for
            // PingResponse.
            val method = request.name.removeSuffix("Request")
            val response = responses["${method}Response"]
            text.append(
                if (response == null) "    DECLARE_DELEGATE(F${method}Delegate);\n"
                else "    DECLARE_DELEGATE_OneParam(F${method}Delegate, const ${nativeType(file, response)}&);\n"
            )
            text.append("    void $method(const ${nativeType(file, request)}& Request, F${method}Delegate Delegate) const;\n\n")
        }
        // Each notification gets a multicast delegate type and a public member On<Name> of that
        // type.
        for (notification in messages.filter { messageType(it) == PragmaMessageType.NOTIFICATION }) {
            text.append("    DECLARE_MULTICAST_DELEGATE_OneParam(F${notification.name}Delegate, const ${nativeType(file, notification)}&);\n")
                .append("    F${notification.name}Delegate On${notification.name};\n\n")
        }
        return text.append("};\n").toString()
    }

    private fun rawCpp(service: String, file: FileDescriptorProto, messages: List<DescriptorProto>): String {
        // Only the SOCIAL backend type picks the social macro. Any other value, an unset option
        // included, picks the game macro.
        val macro = if (file.options.getExtension(PragmaOptions.backendType) == PragmaBackendType.SOCIAL) {
            "IMPL_PRAGMA_SOCIAL_METHOD"
        } else {
            "IMPL_PRAGMA_GAME_METHOD"
        }
        val text = StringBuilder("#include \"${service}ServiceRaw.h\"\n\n")
        for (request in messages.filter { messageType(it) == PragmaMessageType.REQUEST }) {
            val method = request.name.removeSuffix("Request")
            text.append("$macro(U${service}ServiceRaw, $method, ${nativeType(file, request)}, F${method}Delegate);\n")
        }
        return text.toString()
    }

    // Scalar types map directly. Message and enum types, given as qualified names with a leading
    // dot, are looked up in this request's map first and then in previous; a name found in neither
    // stops generation with an error naming the field.
    private fun nativeType(field: FieldDescriptorProto, previous: Map<String, String>): String = when (field.type) {
        // The export_as_key option turns a string into FName. It reads as set only when the
        // extensions were registered at parse time, as main does.
        Type.TYPE_STRING -> if (field.options.getExtension(PragmaOptions.exportAsKey)) "FName" else "FString"
        Type.TYPE_BYTES -> "TArray<uint8>"
        Type.TYPE_BOOL -> "bool"
        Type.TYPE_INT32, Type.TYPE_SINT32, Type.TYPE_SFIXED32 -> "int32"
        Type.TYPE_INT64, Type.TYPE_SINT64, Type.TYPE_SFIXED64 -> "int64"
        Type.TYPE_UINT32, Type.TYPE_FIXED32 -> "uint32"
        Type.TYPE_UINT64, Type.TYPE_FIXED64 -> "uint64"
        Type.TYPE_FLOAT -> "float"
        Type.TYPE_DOUBLE -> "double"
        else -> qualifiedToNativeTypeMap[field.typeName] ?: previous[field.typeName]
            ?: error("Unknown type '${field.typeName}' for field named '${field.name}' @ field number '${field.number}'")
    }

    private fun nativeType(file: FileDescriptorProto, message: DescriptorProto) = nativeName("FPragma", file, message.name)

    // Empty parts are dropped: prefix FPragma, namespace "" and name Key give FPragma_Key; with
    // namespace Party the result is FPragma_Party_Key.
    private fun nativeName(prefix: String, file: FileDescriptorProto, name: String) =
        listOf(prefix, namespace(file), name).filter { it.isNotEmpty() }.joinToString("_")

    /** The unreal_namespace option, else the package's last segment; none for an empty or "pragma" package. */
    private fun namespace(file: FileDescriptorProto): String {
        val leaf = file.`package`.substringAfterLast('.')
        return file.options.getExtension(PragmaOptions.unrealNamespace).ifEmpty { if (leaf == "pragma") "" else leaf.snakeToPascal() }
    }

    private fun qualifiedName(file: FileDescriptorProto, name: String) =
        listOf(file.`package`, name).filter { it.isNotEmpty() }.joinToString(".", prefix = ".")

    private fun mapEntryField(entry: DescriptorProto, name: String) = entry.fieldList.first { it.name == name }

    // drop(1) strips the owner's leading F, so FPragma_TestMessage1 with oneof pick gives
    // EPragma_TestMessage1_PickType.
    private fun oneofEnum(owner: String, oneof: OneofDescriptorProto) = "E${owner.drop(1)}_${oneof.name.snakeToPascal()}Type"

    private fun oneofCases(message: DescriptorProto, index: Int) =
        message.fieldList.filter { it.hasOneofIndex() && it.oneofIndex == index }

    // Every visibility except HIDE, unset included, counts as visible.
    private fun isVisible(message: DescriptorProto) = message.options.getExtension(PragmaOptions.sdkVisibility) != SdkVisibility.HIDE

    private fun messageType(message: DescriptorProto) = message.options.getExtension(PragmaOptions.pragmaMessageType)

    // Values are written in the given order, on the underlying type uint8.
    private fun uenum(name: String, values: List<Pair<String, Int>>) =
        "UENUM(BlueprintType)\nenum class $name : uint8\n{\n" + values.joinToString("") { "    ${it.first} = ${it.second},\n" } + "};\n\n"

    private fun ustruct(name: String, body: String) =
        "USTRUCT(BlueprintType)\nstruct PRAGMASDK_API $name\n{\n    GENERATED_BODY()\n\n$body};\n\n"

    private fun includes(names: Collection<String>) = names.joinToString("") { "#include \"$it.h\"\n" }

    private fun outputFile(name: String, content: String) =
        CodeGeneratorResponse.File.newBuilder().setName(name).setContent(content).build()

    companion object {
        /** protoc-gen-unreal4: reads a CodeGeneratorRequest from standard input, its parameter being the target folder. */
        @JvmStatic
        fun main(args: Array<String>) {
            // Custom options are parsed as extensions only if registered here. Otherwise they stay
            // unknown fields and getExtension returns their defaults.
            val registry = ExtensionRegistry.newInstance()
            PragmaOptions.registerAllExtensions(registry)
            // The request's parameter becomes the target folder, while the program arguments go to
            // the constructor.
            val request = CodeGeneratorRequest.parseFrom(System.`in`, registry)
            CodeGeneratorResponse.newBuilder()
                .addAllFile(Unreal4SdkGenerator(args).generate(request.parameter, request))
                .build().writeTo(System.out)
            System.out.flush()
        }
    }
}
