/**
 * Matches an enum entry written as 'name = value,' with any whitespace around '='.
 */
open class ExpectedEnumValue(val name : String, val value : Int) {
    val regex : Regex

    init {
        regex = Regex(name + """\s*=\s*""" + value + ',')
    }

    override fun toString() : String {
        return """'$name = $value'"""
    }
}
