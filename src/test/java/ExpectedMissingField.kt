/** A field that must not appear in its type: ExpectedType.execute fails when its regex matches. */
class ExpectedMissingField(type : String, name : String) : ExpectedField(type, name, null)
