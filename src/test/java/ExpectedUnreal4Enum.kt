/** An Unreal 4 UENUM, found as "enum class <name>". */
class ExpectedUnreal4Enum(name : String) : ExpectedType("enum class", name)
