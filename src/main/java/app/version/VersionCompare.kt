package app.version

/**
 * Compares version strings part by part. A part may carry an alphanumeric suffix,
 * which is compared after its numeric part.
 */
class VersionCompare {
    companion object comparator {
        /**
         * Returns -1, 0 or 1, or null when a differing part has no digits. The shorter list is
         * padded with "0" parts before comparing.
         */
        fun compareVersions(first: String, second: String): Int? {
            if (first == second) return 0

            val firstParts = first.split('.').toMutableList()
            val secondParts = second.split('.').toMutableList()
            val diff = firstParts.size - secondParts.size

            if (diff == 0) return compareParts(firstParts, secondParts)

            // For example, "1.2" against "1.2.1" pads the first version to 1.2.0, and 0 < 1 gives
            // -1.
            val zeroList = mutableListOf<String>()
            repeat(kotlin.math.abs(diff)) {
                zeroList.add("0")
            }

            if (diff > 0) secondParts.addAll(zeroList) else firstParts.addAll(zeroList)
            return compareParts(firstParts, secondParts)
        }

        private fun compareParts(first: List<String>, second: List<String>): Int? {
            first.zip(second).forEach {
                val (part1, part2) = it
                if (part1 == part2) return@forEach

                // Digits anywhere in a part form its number and all other characters form its
                // suffix, so "1a2" splits into "12" and "a".
                val result1 = splitVersion(part1) ?: return null
                val result2 = splitVersion(part2) ?: return null

                // BigInteger allows numeric parts longer than a Long.
                if (result1.first != result2.first)
                    return result1.first.toBigInteger().compareTo(result2.first.toBigInteger())

                // A bare number ranks below the same number with a suffix, so "2" < "2a". Other
                // suffixes compare case-insensitively, with the shorter one padded with '0'
                // characters; "2b" against "2a" gives 1.
                if (result1.second != result2.second) {
                    if (result1.second.isEmpty()) return -1
                    if (result2.second.isEmpty()) return 1
                    var resultS1 = result1.second.lowercase()
                    var resultS2 = result2.second.lowercase()
                    val resultDiff = resultS1.length - resultS2.length
                    if (resultDiff != 0) {
                        var resultZeroStr = ""
                        repeat(kotlin.math.abs(resultDiff)) {
                            resultZeroStr += "0"
                        }
                        if (resultDiff > 0) resultS2 += resultZeroStr else resultS1 += resultZeroStr
                    }
                    resultS1.zip(resultS2).forEach { charPart ->
                        if (charPart.first == charPart.second) return@forEach
                        return charPart.first.compareTo(charPart.second).coerceIn(-1, 1)
                    }
                }
            }
            return 0
        }

        private fun splitVersion(version: String): Pair<String, String>? {
            var number = ""
            var suffix = ""
            version.forEach {
                if (it.isDigit()) number += it else suffix += it
            }
            return if (number.isNotEmpty()) number to suffix else null
        }
    }
}
