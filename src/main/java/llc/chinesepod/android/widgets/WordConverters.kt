/*
 * Builds Word objects from lesson, dictionary and Gson-parsed data by copying their audio, text
 * and pinyin fields into Word's properties, and loads a theme-resolved drawable into an image
 * view. DialogueGroup and Sentence carry no identifiers, so their id, vcid and v3_id are blanked.
 * The map and string converters read the short keys s, t and p.
 */
package llc.chinesepod.android.widgets

import android.content.Context

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

import llc.chinesepod.android.models.chinesepod.DictionarySentenceWord
import llc.chinesepod.android.models.chinesepod.decks.Word
import llc.chinesepod.android.models.chinesepod.lessons.DialogueGroup
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionWord
import llc.chinesepod.android.models.chinesepod.lessons.Sentence
import llc.chinesepod.android.models.chinesepod.lessons.SentenceWords
import llc.chinesepod.android.utils.resolveThemeResourceId

import org.json.JSONObject

/**
 * let names the receiver so its fields stay distinct from Word's same-named properties, which
 * apply would otherwise resolve first.
 */
fun DialogueGroup.wordFromDialogueGroup() = let { group ->
    Word().apply {
        id = ""
        vcid = ""
        v3_id = ""

        audio = group.audio
        source = group.source
        source_t = group.source_t
        target = group.target
        pinyin = group.pinyin
    }
}

fun SentenceWords.wordFromSentenceWords() = let { words ->
    Word().apply {
        // id and vcid go through toString because Word stores them as strings; v3_id is copied
        // unchanged.
        id = words.id.toString()
        vcid = words.vcid.toString()
        v3_id = words.v3_id

        audio = words.audio
        source = words.source
        source_t = words.source_t
        target = words.target
        pinyin = words.pinyin
    }
}

fun Sentence.wordFromSentence() = let { sentence ->
    Word().apply {
        id = ""
        vcid = ""
        v3_id = ""

        audio = sentence.audio
        source = sentence.s
        // Here t fills source_t and en fills target, whereas the map and string converters put t
        // into target.
        source_t = sentence.t
        target = sentence.en
        pinyin = sentence.p
    }
}

fun ExpansionWord.wordFromExpansion() = let { word ->
    Word().apply {
        id = word.id.toString()
        vcid = word.vcid.toString()
        v3_id = word.v3_id

        audio = word.audio
        source = word.source
        source_t = word.source_t
        target = word.target
        pinyin = word.pinyin
    }
}

fun DictionarySentenceWord.wordFromDictionarySentence() = let { word ->
    Word().apply {
        id = word.id
        vcid = word.vcid
        v3_id = word.v3_id

        audio = word.audio
        source = word.source
        source_t = word.source_t
        target = word.target
        pinyin = word.pinyin
    }
}

fun LinkedTreeMap<String, Any?>.wordFromMap() = let { map ->
    Word().apply {
        // Gson parses untyped numbers as Double, so an id of 12 becomes the text 12.0.
        id = map["id"]?.toString()
        vcid = map["vcid"]?.toString()
        // as? gives null rather than throwing when a key is absent or its value is not a string.
        v3_id = map["v3_id"] as? String

        audio = map["audio"] as? String
        source = map["s"] as? String
        source_t = map["source_t"] as? String
        target = map["t"] as? String
        pinyin = map["p"] as? String
    }
}

fun wordFromString(item: String) = Gson().run {
    Word().apply {
        try {
            // Parses a map-style string such as {s=..., t=...} into key/value pairs
            val trimmed = item.trim().removePrefix("{").removeSuffix("}")
            // Pairs are split on commas and only at the first equals sign, so {s=你, t=you} yields
            // s to 你 and t to you; pieces without one are dropped.
            val map = trimmed.split(",").mapNotNull {
                val parts = it.split("=", limit = 2)
                if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
            }.toMap()

            // JSONObject wraps the map so optString can supply a default for any absent key.
            val json = JSONObject(map)
            source = json.optString("s", "")
            source_t = json.optString("source_t", "")
            target = json.optString("t", "")
            pinyin = json.optString("p", "")
            audio = ""
            id = ""
            vcid = ""
            v3_id = ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * The id is first resolved through resolveThemeResourceId, and that resolved id, not the one
 * passed in, is loaded.
 */
fun AppCompatImageView.setResourceImage(context: Context, resourceId: Int) {
    val resolvedResourceId = context.resolveThemeResourceId(resourceId)
    setImageDrawable(ContextCompat.getDrawable(context, resolvedResourceId))
}
