/** An Unreal 4 USTRUCT, found as "struct [PRAGMASDK_API] <name>". */
class ExpectedUnreal4Message(name : String) : ExpectedType("struct", name)
