/*
 * Checks that a named type declaration appears in generated text and that its bracketed body holds
 * the expected fields, enum values and nested types. execute finds the declaration with a regex,
 * and findTypeEndIndex walks the brackets to the matching close. All checks then run on that slice
 * only, so a field belonging to another type cannot satisfy them. Nested types repeat the same
 * process inside the parent's slice, and the returned start index lets ExpectedFile check the
 * order of types.
 */
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue

open class ExpectedType(val type : String, val name : String, val openBracketCharacter : Char = '{', val closedBracketCharacter : Char = '}') {
    protected val expectedFields : MutableList<ExpectedField> = ArrayList()
    protected val expectedEnumValues : MutableList<ExpectedEnumValue> = ArrayList()
    private val expectedNestedTypes : MutableList<ExpectedType> = ArrayList()
    private val typeStartRegex : Regex

    init {
        typeStartRegex = Regex("$type(\\s+PRAGMASDK_API\\s+|\\s+)$name$whitespaceOrNewlinePattern+")
    }

    override fun toString(): String {
        return "'$type $name'"
    }

    open fun addExpectedField(type : String, name : String, default : String? = null): ExpectedType {
        expectedFields.add(ExpectedField(type, name, default))

        return this
    }

    fun addExpectedMissingField(type : String, name : String) : ExpectedType {
        expectedFields.add(ExpectedMissingField(type, name))

        return this
    }

    open fun addExpectedEnumValue(name : String, value : Int): ExpectedType {
        expectedEnumValues.add(ExpectedEnumValue(name, value))

        return this
    }

    fun addExpectedNestedType(type: ExpectedType): ExpectedType {
        expectedNestedTypes.add(type)

        return this
    }

    fun execute(content : String): Int {
        // start position
        val typeMatch = typeStartRegex.find(content)
        assertNotNull(typeMatch, "Could not find expected type: $this\n$content")
        val typeStartIndex = typeMatch!!.range.first

        // end position
        val typeEndIndex = findTypeEndIndex(content, typeStartIndex)
        assertTrue(typeEndIndex > -1, "Expected type $this scope is misaligned (never opened with '$openBracketCharacter' or opened more than we closed with '$closedBracketCharacter')\n$content")

        // The slice runs from the keyword through the matching close bracket, inclusive.
        val typeContent = content.substring(typeStartIndex, typeEndIndex + 1)

        // check fields
        for (expectedField in expectedFields) {
            val fieldMatch = expectedField.regex.find(typeContent)

            // ExpectedMissingField entries share this list but invert the assertion, so a match
            // inside this type's slice fails the test.
            if (expectedField is ExpectedMissingField) {
                assertTrue(fieldMatch == null, "Found field we expected to be missing: $expectedField in type $this\n$content")
            } else {
                assertTrue(fieldMatch != null, "Did not find expected field $expectedField in type $this\n$content")
            }
        }

        // check enum values
        for (expectedEnumValue in expectedEnumValues) {
            val fieldMatch = expectedEnumValue.regex.find(typeContent)

            assertTrue(fieldMatch != null, "Did not find expected enum value '$expectedEnumValue' in type $this\n$content")
        }

        // execute children
        for (expectedNestedType in expectedNestedTypes) {
            // Each nested type searches only this slice, and its returned index is discarded, so
            // order among nested types is not checked.
            expectedNestedType.execute(typeContent)
        }

        return typeStartIndex
    }

    /**
     * Returns the index of the bracket that closes the first open bracket after typeStartIndex, or
     * -1 if none opens or the closing brackets run out; scope -1 means nothing has opened yet.
     * Example 'struct A { struct B { }; };': the first '{' sets scope 1, B's '{' comes before the
     * next '}' and raises it to 2, B's '}' lowers it to 1, and the final '}' lowers it to 0, so
     * that index is returned.
     */
    private fun findTypeEndIndex(content : String, typeStartIndex : Int): Int {
        var nextOpenBracket : Int
        var nextCloseBracket : Int

        var position = typeStartIndex
        var scope = -1

        while (true) {
            nextOpenBracket = content.indexOf(openBracketCharacter, position + 1)

            if (scope == -1) {
                if (nextOpenBracket < 0) {
                    return -1
                }

                position = nextOpenBracket
                scope = 1

                continue
            }

            nextCloseBracket = content.indexOf(closedBracketCharacter, position + 1)

            if (nextCloseBracket < 0)
                return -1

            // An open bracket found before the next close nests one level deeper; otherwise the
            // close is consumed.
            if (nextOpenBracket >= 0 && nextCloseBracket >= nextOpenBracket) {
                position = nextOpenBracket
                scope++
            } else {
                scope--
                position = nextCloseBracket

                if (scope == 0) {
                    return nextCloseBracket
                }
            }
        }
    }
}
