/**
 * Builds a regex for a field declaration: the type, whitespace, the name, then ';', or the escaped
 * default in braces before ';' when a default is given.
 */
open class ExpectedField(val type : String, val name : String, val default : String?) {
    val regex : Regex

    init {
        if (default != null) {
            val regexDefault = Regex.escape(default)
            regex = Regex("$type\\s+$name\\s*\\{$regexDefault};")
        } else {
            regex = Regex("$type\\s+$name;")
        }
    }

    override fun toString(): String {
        return "'$type $name (default: $default)'"
    }
}
