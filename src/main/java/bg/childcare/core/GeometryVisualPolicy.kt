/*
 * Finds shape glyphs in text line by line and returns tokens that locate each match in the whole
 * text and give its shape. These offsets let a caller mark the glyph spans.
 */
package bg.childcare.core

object GeometryVisualPolicy {
    const val SIZE_DP = 44f
    /**
     * The alternation tries the dot-line-dot segment first, so "●━●" becomes one SEGMENT token
     * rather than two circles.
     */
    private val picture = Regex("●━+●|[●○■□★△▭]")
    fun tokens(text: String, inlinePictures: Boolean = false): List<LearningShapeToken> {
        val result = mutableListOf<LearningShapeToken>()
        var offset = 0
        text.split('\n').forEach { line ->
            val matches = picture.findAll(line).toList()
            val prose = picture.replace(line, "")
            // By default, only lines made of glyphs and whitespace yield tokens; inlinePictures
            // also takes glyphs that appear inside prose.
            if (matches.isNotEmpty() && (inlinePictures || prose.all(Char::isWhitespace))) {
                matches.forEach { match ->
                    val shape = when (match.value) {
                        "●", "○" -> LearningShape.CIRCLE
                        "■", "□" -> LearningShape.SQUARE
                        "△" -> LearningShape.TRIANGLE
                        "▭" -> LearningShape.RECTANGLE
                        "★" -> LearningShape.STAR
                        else -> LearningShape.SEGMENT
                    }
                    // The end is exclusive. After a first line "ab", the offset is 3, so a match
                    // at column 0 gives the span 3..4.
                    result += LearningShapeToken(offset + match.range.first, offset + match.range.last + 1, shape)
                }
            }
            // Adds 1 for the newline that split removed, keeping offsets aligned with the original
            // text.
            offset += line.length + 1
        }
        return result
    }
}
