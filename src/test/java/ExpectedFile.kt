/*
 * Runs each registered ExpectedType check against one generated file's content in the order they
 * were added. When message order is expected, it asserts that each type starts after the previous
 * one.
 */
import org.junit.jupiter.api.Assertions.assertTrue

class ExpectedFile(val name : String, private val expectMessageOrder : Boolean = false) {
    private val expectedTypes : MutableList<ExpectedType> = ArrayList()

    fun addExpectedType(expectedType : ExpectedType) : ExpectedFile  {
        expectedTypes.add(expectedType)

        return this
    }

    fun verify(content : String) {
        // Starting at -1 lets the first type pass the order check, since any match index is zero
        // or more.
        var lastMessageIndex = -1

        for (expectedType in expectedTypes) {
            val messageIndex = expectedType.execute(content)

            if (expectMessageOrder) {
                assertTrue(messageIndex > lastMessageIndex, "Messages are not ordered in expected order.")
            }

            lastMessageIndex = messageIndex
        }
    }
}
