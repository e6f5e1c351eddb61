/*
 * Builds protobuf descriptor fixtures for generator tests, with names derived from an integer
 * index so expected output is predictable. fileDescriptor combines messageTypeDescriptor,
 * messageOptions and enumDescriptor. addMapType extends a message builder with a nested map-entry
 * type and the repeated field that refers to it.
 */
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MessageOptions
import pragma.protoc.plugin.custom.snakeToPascal

open class SdkGeneratorTest(val generateTarget: String) {

    /**
     * Returns an unbuilt builder so callers can still add fields or nested types, for example
     * through addMapType.
     */
    protected fun descriptorProto(messageNumber: Int): DescriptorProto.Builder {
        return DescriptorProto.newBuilder().setName("TestMessage$messageNumber")
    }

    /**
     * Every field gets number 42, and omitted names come from messageNumber, so 3 yields name3 and
     * TypeName3.
     */
    protected fun fieldDescriptorProto(
        messageNumber: Int,
        typeName: String = "TypeName$messageNumber",
        name: String = "name$messageNumber",
        type: Type = Type.TYPE_MESSAGE,
        label: Label = Label.LABEL_OPTIONAL,
        oneofIndex: Int = -1
    ): FieldDescriptorProto {
        val result = FieldDescriptorProto.newBuilder()
            .setName(name).setTypeName(typeName).setType(type).setNumber(42)
            .setLabel(label)
        // The default of -1 leaves the oneof index unset, so the field belongs to no oneof.
        if (oneofIndex > -1) {
            result.setOneofIndex(oneofIndex)
        }
        return result.build()
    }

    /**
     * Index i yields messages i and i+1, so exactly one has an even index and is flagged as a map
     * entry; the enum has no values.
     */
    protected fun fileDescriptor(i: Int): FileDescriptorProto {
        return FileDescriptorProto.newBuilder()
            .setName("FileDescriptorProto$i")
            .addMessageType(messageTypeDescriptor(i))
            .addMessageType(messageTypeDescriptor(i + 1))
            .addEnumType(enumDescriptor(i))
            .setPackage("Package$i").build()
    }

    protected fun messageTypeDescriptor(
        i: Int,
        fields: List<FieldDescriptorProto> = listOf(
            fieldDescriptorProto(1), fieldDescriptorProto(2, name = "key"), fieldDescriptorProto(3, name = "value"))
    ): DescriptorProto {
        // By default every message carries the same three fields, name1, key and value, so any
        // message flagged as a map entry has the key and value fields a map entry needs.
        return DescriptorProto.newBuilder().setName("MessageType$i")
            .addAllField(fields)
            .setOptions(messageOptions(i))
            .build()
    }

    protected fun messageOptions(i: Int): MessageOptions {
        // Even indices mark map entries: 2 gives true and 3 gives false.
        val isMapEntry = i % 2 == 0
        return MessageOptions.newBuilder().setMapEntry(isMapEntry).build()
    }

    protected fun enumDescriptor(
        i: Int,
        values: List<EnumValueDescriptorProto> = emptyList()
    ): EnumDescriptorProto {
        return EnumDescriptorProto.newBuilder().setName("EnumName$i").addAllValue(values).build()
    }

    protected fun enumValueDescriptor(i: Int): EnumValueDescriptorProto {
        // Numbers step by ten, so index 3 gives EnumValue3 with number 30.
        return EnumValueDescriptorProto.newBuilder().setName("EnumValue$i").setNumber(10 * i).build()
    }

    protected fun DescriptorProto.Builder.addMapType(
        i: Int,
        packageName: String,
        containingTypeName: String,
        fieldName: String,
        valueTypeName: String = "name$i",
        valueType: Type = Type.TYPE_MESSAGE
    ): DescriptorProto.Builder {
        // The entry name is the field name converted by snakeToPascal, followed by MapEntry.
        val mapTypeName = "${fieldName.snakeToPascal()}MapEntry"
        // The first two addField calls go to the entry builder before it is nested, giving it a
        // string key and a value of the given type. The last addField goes to the receiver, adding
        // a repeated field whose type name is the full .package.Containing.Entry path.
        return addNestedType(DescriptorProto.newBuilder().setName(mapTypeName).setOptions(
            MessageOptions.newBuilder().setMapEntry(true)
        )
            .addField(fieldDescriptorProto(i, name = "key", type = Type.TYPE_STRING))
            .addField(fieldDescriptorProto(i, valueTypeName, "value", valueType)))
            .addField(fieldDescriptorProto(
                i + 1, ".$packageName.$containingTypeName.$mapTypeName", fieldName,
                Type.TYPE_MESSAGE, Label.LABEL_REPEATED))
    }
}
