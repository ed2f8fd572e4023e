/*
 * Reports whether a string parses as a JSON object, and returns false for an empty string without
 * parsing.
 */
package credentials

import org.json.JSONObject

/**
 * 用于验证JSON请求字符串的格式（有效或无效）的帮助程序类
 */

class JsonValidator {
    companion object {
        fun isValidJson(jsonString: String): Boolean {
            if (jsonString.isEmpty()) {
                return false
            }
            // Any parse failure becomes false. A top-level JSON array also fails, because
            // JSONObject accepts only an object.
            val isValid = try {
                JSONObject(jsonString)
                true
            } catch (e: Exception) {
                false
            }
            return isValid
        }
    }
}
