/*
 * Checks SdkGeneratorTestAssertions against hand-built protoc CodeGeneratorResponse values. Each
 * test follows the same order: build a response with files, register expected files, types, fields
 * or enum values, then call verify. The success cases expect verify to return normally. The
 * failure cases wrap verify in assertThrows<AssertionError>. Together they pin down the matching
 * rules: files match by exact name, declarations need whole-word names, fields and enum values are
 * searched only inside their own type's braces, and a body must have matched opening and closing
 * braces.
 */
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Tests the test assertions **/
class SdkGeneratorTestAssertionsTest {
    /**
     * Smallest passing case: one expected file, matched by name only, with no content and no
     * expected types.
     */
    @Test
    fun passes_on_existing_file() {
        // The response builder stays mutable until verify; response.build() at the verify call
        // takes in every file added before it.
        val response = CodeGeneratorResponse.newBuilder()
        // addFileBuilder appends the entry to the response builder, so the name set here reaches
        // response.build() without using the trailing build() result.
        response.addFileBuilder()
            .setName("hello")
            .build()

        val assertions = SdkGeneratorTestAssertions()
        // Expectations are registered on the assertions object before verify, which checks them
        // all in one pass.
        assertions.addExpectedFile(ExpectedFile("hello"))

        // A normal return is the only pass condition; the test makes no other assertion.
        assertions.verify(response.build())
    }

    @Test
    fun passes_on_existing_message_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                struct HelloMessage {
                }

                other stuff
                """.trimIndent()
            )
            .build()

        // The chained form assigns the result of addExpectedFile and calls verify on it, so that
        // call must return an object offering verify.
        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedUnreal4Message("HelloMessage"))
            )

        // The filler lines around the struct must be ignored; only the declaration and its braces
        // matter.
        assertions.verify(response.build())
    }

    /**
     * NestedMessage is not registered, so an inner type with its own brace pair must not stop the
     * outer struct from being found.
     */
    @Test
    fun passes_on_existing_message_type_with_nested_message() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                struct HelloMessage {
                    struct NestedMessage {
                    }
                }

                other stuff
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertions.verify(response.build())
    }

    @Test
    fun passes_on_existing_enum_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                enum class HelloEnum {
                }

                other stuff
                """.trimIndent()
            )
            .build()

        // The declaration keyword here is "enum class", the two words the content uses.
        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedUnreal4Enum("HelloEnum"))
            )

        assertions.verify(response.build())
    }

    /**
     * Fields are matched by type and name. A third argument gives the expected initializer, here
     * "5" for int helloInt{5};.
     */
    @Test
    fun passes_on_existing_message_type_fields() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                struct HelloMessage {
                    string helloStr;
                    int helloInt{5};
                }

                other stuff
                """.trimIndent()
            )
            .build()

        // helloStr has no initializer, so its expectation uses the two-argument form.
        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("struct", "HelloMessage")
                            .addExpectedField("string", "helloStr")
                            .addExpectedField("int", "helloInt", "5")
                    )
            )

        assertions.verify(response.build())
    }

    /**
     * Both neighbouring structs hold string str while HelloMessage is empty. The expected failure
     * means the field search stays inside the target type's braces rather than scanning the whole
     * file.
     */
    @Test
    fun does_not_count_fields_in_other_messages() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff
                struct HelloMessageBefore {
                    string str;
                }

                struct HelloMessage {
                }

                struct HelloMessageAfter {
                    string str;
                }

                other stuff
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("struct", "HelloMessage")
                            .addExpectedField("string", "str")
                    )
            )

        // This passes only if verify throws AssertionError; a normal return or any other exception
        // type fails the test.
        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * Enum values are matched as a name and number pair. HI = 1 satisfies
     * addExpectedEnumValue("HI", 1); HELLO and GOODBYE are not registered and are ignored.
     */
    @Test
    fun passes_on_existing_enum_type_value() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                enum class HelloEnum {
                    HELLO = 0,
                    HI = 1,
                    GOODBYE = 2
                }

                other stuff
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("enum class", "HelloEnum")
                            .addExpectedEnumValue("HI", 1)
                    )
            )
        
        assertions.verify(response.build())
    }

    /**
     * The struct-field scoping rule also applies to enum bodies: HELLO = 5 appears only in the
     * enums before and after HelloEnum.
     */
    @Test
    fun does_not_count_enum_values_in_other_enums() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                enum class HelloEnumBefore {
                    HELLO = 5,
                }
                enum class HelloEnum {
                }
                enum class HelloEnumAfter {
                    HELLO = 5,
                }
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("enum class", "HelloEnum")
                            .addExpectedEnumValue("HELLO", 5)
                    )
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * HELLO_BYE and HELLO_NO both start with HELLO and both carry 1, so a prefix match would pass.
     * The expected failure demands a whole-name match.
     */
    @Test
    fun does_not_misinterpret_enum_values_with_similar_names() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                stuff

                enum class HelloEnum {
                    HELLO_BYE = 1,
                    HELLO_NO = 1,
                }

                other stuff
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("enum class", "HelloEnum")
                            .addExpectedEnumValue("HELLO", 1)
                    )
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * The response holds no files at all, so the expected file "hello" cannot be found.
     */
    @Test
    fun asserts_on_missing_file() {
        val response = CodeGeneratorResponse.newBuilder()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile("hello"))

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * "hello" is present and expected, yet verify must still fail because "goodbye" was never
     * registered. Every response file must be expected, not just every expected file present.
     */
    @Test
    fun asserts_on_unexpected_file() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("goodbye")
            .build()

        response.addFileBuilder()
            .setName("hello")
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(ExpectedFile("hello"))

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * The file exists but its content is never set, so the search for HelloMessage runs over empty
     * content and must fail.
     */
    @Test
    fun asserts_on_missing_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * HelloThere exists but as a string, and an int exists but is named Hello. The failure
     * requires type and name to match on the same declaration.
     */
    @Test
    fun asserts_on_missing_message_field() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                    struct HelloMessage {
                        string HelloThere;
                        int Hello;
                    }
                """.trimIndent()
            )
            .build()

        // ExpectedUnreal4Message is used here where the content declares a struct, as in the
        // earlier passing test.
        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedUnreal4Message("HelloMessage")
                            .addExpectedField("int", "HelloThere")
                    )
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * No entry is named MISSING and none has the value 2, which lies between the existing 1 and 3.
     */
    @Test
    fun asserts_on_missing_enum_value() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                    enum class HelloEnum {
                       HELLO = 1,
                       BYE = 3,
                    }
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedUnreal4Enum("HelloEnum")
                            .addExpectedEnumValue("MISSING", 2)
                    )
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * HelloMessage2 begins with the expected name, so a type name must end at a word boundary to
     * count.
     */
    @Test
    fun does_not_misinterpret_types_with_similar_names() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent("struct HelloMessage2 {\n}")
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * string_not shares the expected type as a prefix and goodbye_not shares the expected name.
     * Both near misses must be rejected, so type and name are compared as whole tokens.
     */
    @Test
    fun does_not_misinterpret_fields_with_similar_names() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                    struct HelloMessage {
                        string_not hello;
                        string goodbye_not;
                    }
                """.trimIndent()
            )
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(
                        ExpectedType("struct", "HelloMessage")
                            .addExpectedField("string", "hello")
                            .addExpectedField("string", "goodbye")
                    )
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * A declaration with no opening brace must not count as the type.
     */
    @Test
    fun asserts_on_unopened_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent("struct HelloMessage")
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * The body opens but never closes, so the type has no complete body and is rejected.
     */
    @Test
    fun asserts_on_unclosed_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent("struct HelloMessage {")
            .build()

        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }

    /**
     * The single closing brace ends only the inner HelloMessage2, leaving HelloMessage open.
     * Failing here shows braces are counted by depth rather than ending at the first closing brace
     * found.
     */
    @Test
    fun asserts_on_unclosed_nested_type() {
        val response = CodeGeneratorResponse.newBuilder()
        response.addFileBuilder()
            .setName("hello")
            .setContent(
                """
                    struct HelloMessage {
                        struct HelloMessage2 {
                    }
                """.trimIndent()
            )
            .build()

        // Only the outer struct is expected; the inner one is left unregistered so that the
        // failure comes from the brace count alone.
        val assertions = SdkGeneratorTestAssertions()
            .addExpectedFile(
                ExpectedFile("hello")
                    .addExpectedType(ExpectedType("struct", "HelloMessage"))
            )

        assertThrows<AssertionError> {
            assertions.verify(response.build())
        }
    }
}
