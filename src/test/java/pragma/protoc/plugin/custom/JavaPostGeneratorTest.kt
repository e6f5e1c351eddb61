package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pragma.PragmaOptions

class JavaPostGeneratorTest {
  /**
   * Expected name for file1: its package dots become slashes, and "someRpc" from the file name
   * gains a capital S.
   */
  private val name1 = "thingToIgnore/but/with/a/long/package/name/SomeRpc"
  private val name2 = "doNotIgnoreMe/AnotherRpc"
  private val validNames = mutableListOf(name1, name2)
  private val file1 = FileDescriptorProto.newBuilder()
    .setName("thingToIgnore/someRpc")
    .setPackage("thingToIgnore.but.with.a.long.package.name")
    .addMessageType(DescriptorProto.newBuilder().setName("classV1Request"))
    .build()
  private val file2 = FileDescriptorProto.newBuilder()
    .setName("doNotIgnoreMe/anotherRpc")
    .setPackage("doNotIgnoreMe")
    .addMessageType(DescriptorProto.newBuilder().setName("classV1Response"))
    .build()
  /**
   * Left as an unbuilt builder; each test builds its own request into a local that shadows this
   * property.
   */
  private val request = CodeGeneratorRequest.newBuilder()
    .addAllProtoFile(listOf(file1, file2))

  @Test
  fun ignoreAPackage() {
    val testObj = JavaPostGenerator("thingToIgnore")
    val request = request.build()
    val response = testObj.generate("target", request)
    // The one surviving file is expected to yield two entries, both named name2.
    assertEquals(2, response.count())
    response.forEach { assertEquals(name2, it.name) }
  }

  @Test
  fun ignoreNothing() {
    val testObj = JavaPostGenerator()
    val request = request.build()
    val response = testObj.generate("target", request)
    // With no package to ignore, both files survive, giving two entries each.
    assertEquals(4, response.count())
    response.forEach { assertTrue(validNames.contains(it.name)) }
  }

  @Test
  fun schemaFileNameMatchesItsJavaOuterClass() {
    val request = CodeGeneratorRequest.newBuilder().addProtoFile(PragmaOptions.getDescriptor().toProto()).build()
    assertEquals("pragma/PragmaOptions", JavaPostGenerator().generate("target", request).single().name)
  }
}
