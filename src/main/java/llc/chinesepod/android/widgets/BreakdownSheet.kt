/*
 * Shows a piece of Chinese text in an inflated breakdown layout and lets the user step through
 * tappable segments of it, filling character, pinyin, English and audio for the selected segment.
 * showBreakdown resets the state, writes the whole text and calls LinkHighlighter.linkify once per
 * word with this sheet as the SpanListener. The onSpanCreated callback collects spans sorted by
 * start offset, and onSpansApplied stores the Spannable and selects the first span. selectSpan
 * highlights a span and hands its data to displayItem, which sets currentItem and audioUrl.
 * onClick then serves the buttons: navigation, copy, Pleco, audio, and adding the current item as
 * a Word.
 */
package llc.chinesepod.android.widgets

import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import java.util.Collections
import java.util.regex.Pattern
import llc.chinesepod.android.App
import llc.chinesepod.android.R
import llc.chinesepod.android.models.chinesepod.DictionarySentence
import llc.chinesepod.android.models.chinesepod.DictionarySentenceWord
import llc.chinesepod.android.models.chinesepod.decks.Word
import llc.chinesepod.android.models.chinesepod.lessons.DialogueGroup
import llc.chinesepod.android.models.chinesepod.lessons.Examples
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionGroup
import llc.chinesepod.android.models.chinesepod.lessons.ExpansionWord
import llc.chinesepod.android.models.chinesepod.lessons.LibraryLesson
import llc.chinesepod.android.models.chinesepod.lessons.Sentence
import llc.chinesepod.android.models.chinesepod.lessons.SentenceWords
import llc.chinesepod.android.utils.copyToClipboard
import llc.chinesepod.android.utils.openInPleco
import llc.chinesepod.android.utils.LinkHighlighter
import llc.chinesepod.android.utils.UserPreferences
import llc.chinesepod.android.utils.ApiConfig
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the sheet view and its span navigation state; add-word, audio and message requests go back
 * to the host through the BreakdownListener held as view.
 */
class BreakdownSheet(
    private val context: Context,
    private val view: BreakdownListener,
    root: ViewGroup,
    myApp: App
) : LinkHighlighter.SpanListener,
    View.OnClickListener {

    /**
     * Read on every display to choose traditional (source_t or t) or simplified (source or s)
     * text.
     */
    private val preferences: UserPreferences

    private val sheet: View =
        LayoutInflater.from(context).inflate(R.layout.breakdown_sheet, root, false)

    private val breakdownText: TextView = sheet.findViewById(R.id.breakdown_text)

    private val characterText: TextView = sheet.findViewById(R.id.character_text)
    private val pinyinText: TextView = sheet.findViewById(R.id.pinyin_text)
    private val englishText: TextView = sheet.findViewById(R.id.english_text)

    private val audioImageView: AppCompatImageView =
        sheet.findViewById(R.id.audio_image_view)

    private val audioProgressBar: ProgressBar =
        sheet.findViewById(R.id.audio_loading_progressbar)

    private val forwardButton: AppCompatImageButton = sheet.findViewById(R.id.forward)
    private val backwardButton: AppCompatImageButton = sheet.findViewById(R.id.backward)

    private val primaryColor: Int =
        ContextCompat.getColor(context, R.color.main_colorPrimary)

    /**
     * Tappable spans of the current breakdown, kept sorted by start offset; showBreakdown replaces
     * it with a fresh list each time.
     */
    private var spans: MutableList<TappableSpan>
    /**
     * Index into spans of the highlighted segment; forward and backward wrap it around both ends
     * of the list.
     */
    private var selectedIndex: Int = 0
    /**
     * Played by the audio button; first set from the whole item, then overwritten by each selected
     * segment's own audio value.
     */
    private var audioUrl: String? = null
    /**
     * Last data shown by displayItem; parseCurrentWord converts it when the add button is pressed.
     */
    private var currentItem: Any? = null
    /**
     * Assigned only in onSpansApplied; forward, backward and selectMatchingSpan read it, so they
     * depend on spans having been applied first.
     */
    private lateinit var text: Spannable

    companion object {
        private val TAG = BreakdownSheet::class.java.simpleName
        private const val DISABLED_ALPHA = 0.2f
    }

    init {
        spans = ArrayList()
        preferences = myApp.appComponent

        // Every button routes to onClick, which dispatches on the view id.
        sheet.findViewById<AppCompatImageButton>(R.id.pleco)
            .setOnClickListener(this)
        sheet.findViewById<AppCompatImageButton>(R.id.forward)
            .setOnClickListener(this)
        sheet.findViewById<AppCompatImageButton>(R.id.backward)
            .setOnClickListener(this)
        sheet.findViewById<AppCompatImageButton>(R.id.copy)
            .setOnClickListener(this)
        sheet.findViewById<AppCompatImageButton>(R.id.add)
            .setOnClickListener(this)
        sheet.findViewById<FrameLayout>(R.id.audio_button_layout)
            .setOnClickListener(this)
    }

    private fun clearTexts() {
        breakdownText.text = ""
        characterText.text = ""
        pinyinText.text = ""
        englishText.text = ""
    }

    /**
     * Relative audio names are resolved under the lesson's folder, e.g. "a.mp3" for lesson id 12
     * with hash_code h becomes s3ContentsUrl + "12/h/a.mp3"; a value starting with "https" is
     * returned unchanged.
     */
    private fun buildAudioUrl(s: String, lesson: LibraryLesson): String {
        return if (!s.startsWith("https")) {
            "${ApiConfig.s3ContentsUrl}${lesson.id}/${lesson.hash_code}/$s"
        } else {
            s
        }
    }

    /**
     * Converts whatever was last displayed into a Word through the type-specific extension
     * functions; an unparsable String or map gives an empty Word rather than null, while any
     * unlisted type gives null, so the add button then does nothing.
     */
    private fun parseCurrentWord(): Word? {
        val gson = Gson()

        return when (val item = currentItem) {
            is Word ->
                item

            is SentenceWords ->
                item.wordFromSentenceWords()

            is DictionarySentenceWord ->
                item.wordFromDictionarySentence()

            is ExpansionWord ->
                item.wordFromExpansion()

            is Sentence ->
                item.wordFromSentence()

            is DialogueGroup ->
                item.wordFromDialogueGroup()

            is String ->
                try {
                    wordFromString(item)
                } catch (e: Exception) {
                    Log.e("WordParser", "Invalid JSON: $item", e)
                    Word()
                }

            is LinkedTreeMap<*, *> ->
                try {
                    (
                        item as LinkedTreeMap<String, Any?>
                    ).wordFromMap()
                } catch (e: Exception) {
                    Log.e(
                        "WordParser",
                        "Failed to convert LinkedTreeMap to Word",
                        e
                    )
                    Word()
                }

            else ->
                null
        }
    }

    /**
     * Clears both the span's own highlight and the text selection; the detail fields keep their
     * content until the next selectSpan.
     */
    private fun deselectSpan(spannable: Spannable, c: TappableSpan) {
        c.setHighlighted(false)
        Selection.removeSelection(spannable)
    }

    /**
     * Returns the audio control to its idle play icon and hides the loading spinner; called after
     * each forward or backward step.
     */
    private fun showPlayButton() {
        audioImageView.visibility = View.VISIBLE
        audioImageView.setResourceImage(
            context,
            R.attr.playCircleOutline24dp
        )
        audioProgressBar.visibility = View.INVISIBLE
    }

    // Turns a map's toString form ({key=value, ...}) into a JSON object string.
    private fun wrapJsonObject(s: String): String {
        val cleaned = s.trim()
            .removePrefix("{")
            .removeSuffix("}")

        // Pairs are split on ", " and each pair on its first "=", so {s=abc, en=hi there} becomes
        // {"s":"abc","en":"hi there"}; quotes are dropped from keys and escaped in values, and
        // every value becomes a JSON string.
        val fixed = cleaned.split(", ").joinToString(", ") { pair ->
            val parts = pair.split("=", limit = 2)
            val key = parts.getOrNull(0)?.trim()?.replace("\"", "") ?: ""
            val value = parts.getOrNull(1)?.trim()?.replace("\"", "\\\"") ?: ""
            "\"$key\":\"$value\""
        }

        return "{$fixed}"
    }

    /**
     * Matches the tapped span to a stored one by start and end offsets rather than by identity,
     * then moves the highlight from the old index to the match.
     */
    private fun selectMatchingSpan(c: TappableSpan) {
        for (i in spans.indices) {
            val c1 = spans[i]

            if (c1.start == c.start && c1.end == c.end) {
                deselectSpan(text, spans[selectedIndex])
                selectedIndex = i
                selectSpan(text, spans[selectedIndex])
            }
        }
    }

    /**
     * Forward and backward are always switched together, and a disabled button is dimmed to
     * DISABLED_ALPHA; the checks skip the work when both buttons already have the requested state.
     */
    private fun setNavigationEnabled(enabled: Boolean) {
        if (enabled) {
            if (!forwardButton.isEnabled || !backwardButton.isEnabled) {
                forwardButton.isEnabled = true
                forwardButton.isClickable = true
                forwardButton.alpha = 1.0f

                backwardButton.isEnabled = true
                backwardButton.isClickable = true
                backwardButton.alpha = 1.0f
            }
        } else {
            if (forwardButton.isEnabled || backwardButton.isEnabled) {
                forwardButton.isEnabled = false
                forwardButton.isClickable = false
                forwardButton.alpha = DISABLED_ALPHA

                backwardButton.isEnabled = false
                backwardButton.isClickable = false
                backwardButton.alpha = DISABLED_ALPHA
            }
        }
    }

    /**
     * Fills the detail fields from a segment's data and points audioUrl at that segment's audio;
     * any type without a branch here, such as a String, only updates currentItem and leaves the
     * fields as they were.
     */
    private fun displayItem(x: Any?) {
        currentItem = x

        when (x) {
            is Word -> {
                characterText.text =
                    if (preferences.isTraditional) x.source_t else x.source

                pinyinText.text = x.pinyin

                englishText.text = x.target

                // The segment's audio is stored as given and is not passed through buildAudioUrl,
                // so it replaces the lesson-based URL.
                audioUrl = x.audio
            }

            is SentenceWords -> {
                characterText.text =
                    if (preferences.isTraditional) x.source_t else x.source

                pinyinText.text = x.pinyin

                englishText.text = x.target

                audioUrl = x.audio
            }

            is DictionarySentenceWord -> {
                characterText.text =
                    if (preferences.isTraditional) x.source_t else x.source

                pinyinText.text = x.pinyin

                englishText.text = x.target

                audioUrl = x.audio
            }

            // Never reached: the branch above already matches this type.
            is DictionarySentenceWord -> {
                characterText.text =
                    if (!preferences.isTraditional) x.source else x.source_t

                pinyinText.text = x.pinyin

                englishText.text = x.target

                audioUrl = x.audio
            }

            is ExpansionWord -> {
                characterText.text =
                    if (!preferences.isTraditional) x.source else x.source_t

                pinyinText.text = x.pinyin

                englishText.text = x.target

                audioUrl = x.audio
            }

            is LinkedTreeMap<*, *> -> {
                // Full keys first, short keys as fallback
                val source = x["source"] as? String ?: x["s"] as? String
                val sourceT = x["source_t"] as? String ?: x["t"] as? String
                val pinyin = x["pinyin"] as? String ?: x["p"] as? String
                val target = x["target"] as? String ?: x["en"] as? String
                // Only the full "audio" key is read; audio has no short-key fallback.
                val audio = x["audio"] as? String

                characterText.text =
                    if (preferences.isTraditional) sourceT else source
                pinyinText.text = pinyin
                englishText.text = target
                audioUrl = audio
            }
        }
    }

    /**
     * Highlight, text selection and detail fields are updated in one step, so the fields always
     * describe the span that is currently selected.
     */
    private fun selectSpan(spannable: Spannable, c: TappableSpan) {
        c.setHighlighted(true)
        Selection.setSelection(spannable, c.start, c.end)
        displayItem(c.data)
    }

    /**
     * Spans lying wholly inside the new range are dropped before the new span is added, so a
     * longer match replaces shorter ones it covers: a span at 2..4 goes when 0..5 arrives, but one
     * at 4..8 stays. Re-sorting each time keeps list order equal to text order.
     */
    override fun onSpanCreated(
        context: Any?,
        clickableSpan: TappableSpan,
        spannable: Spannable,
        start: Int,
        end: Int
    ) {
        spans.removeAll { it.start >= start && it.end <= end }
        spans.add(clickableSpan)
        Collections.sort(spans, SpanOrderComparator())
    }

    override fun onSpansApplied(s: Spannable) {
        text = s
        // LinkMovementMethod lets the spans in breakdownText receive taps.
        breakdownText.movementMethod = LinkMovementMethod()
        if (spans.isNotEmpty()) {
            // While selectedIndex is still 0, each apply moves the selection to the first span in
            // text order. Once the user has moved off index 0, later applies leave the selection
            // alone.
            if (selectedIndex == 0) {
                setNavigationEnabled(true)
                // Clears highlights left from an earlier apply, so only the first span ends up
                // highlighted.
                spans.forEach { it.setHighlighted(false) }
                selectSpan(text, spans[selectedIndex])
            }
        } else {
            setNavigationEnabled(false)
        }
    }

    override fun onSpanClicked(o: Any?, customClickableSpan: TappableSpan) {
        selectMatchingSpan(customClickableSpan)
    }

    /**
     * Orders spans by start offset only; because Collections.sort is stable, spans with equal
     * starts keep their insertion order.
     */
    inner class SpanOrderComparator : Comparator<TappableSpan> {
        override fun compare(
            c1: TappableSpan,
            c2: TappableSpan
        ): Int =
            c1.start - c2.start
    }

    fun getView(): View = sheet

    /**
     * Entry point for each new item: span list, selection and navigation are reset before the
     * whole text is written to breakdownText and each word is linkified against it with this sheet
     * as the listener.
     */
    fun showBreakdown(type: Any, lesson: LibraryLesson?) {
        clearTexts()
        spans = ArrayList()
        selectedIndex = 0
        setNavigationEnabled(false)

        when (type) {
            is Word -> {
                // Audio is resolved only when a lesson is given; with a null lesson, audioUrl
                // stays null until a segment is selected.
                audioUrl = lesson?.let { buildAudioUrl(type.audio, it) }

                breakdownText.text =
                    if (preferences.isTraditional) type.source_t else type.source

                // The word's own text is the only pattern, chosen with the same traditional or
                // simplified rule as the displayed text.
                val pattern = Pattern.compile(
                    if (preferences.isTraditional) type.source_t else type.source
                )

                LinkHighlighter.linkify(
                    breakdownText,
                    pattern,
                    type,
                    primaryColor,
                    this
                )
            }

            is DictionarySentence -> {
                breakdownText.text = type.source
                audioUrl = lesson?.let { buildAudioUrl(type.source_audio, it) }

                // Patterns always use each word's simplified source, which matches the simplified
                // source shown above.
                for (word in type.words) {
                    val pattern = Pattern.compile(word.source)
                    LinkHighlighter.linkify(
                        breakdownText,
                        pattern,
                        word,
                        primaryColor,
                        this
                    )
                }
            }

            is DialogueGroup -> {
                breakdownText.text =
                    if (!preferences.isTraditional)
                        type.source
                    else
                        type.source_t
                audioUrl = lesson?.let { buildAudioUrl(type.audio, it) }

                // Entries may be maps, JSON strings or map-like strings; each one is turned into a
                // JSONObject only to read its s or t key, while the original entry is passed on as
                // the span data.
                for (o in type.sentence_words) {
                    val obj = when (o) {
                        is Map<*, *> ->
                            JSONObject(o)
                        is String ->
                            try {
                                JSONObject(o)
                            } catch (e: JSONException) {
                                // A string that is not valid JSON is treated as key=value text,
                                // e.g. {s=abc, t=abd}, and rewritten by wrapJsonObject.
                                JSONObject(wrapJsonObject(o))
                            }
                        else ->
                            JSONObject(wrapJsonObject(o.toString()))
                    }

                    val key = if (!preferences.isTraditional) "s" else "t"

                    if (obj.has(key)) {
                        val string = obj.getString(key)
                        // Question marks are removed because in a regex "?" would make the
                        // preceding character optional rather than match itself.
                        val pattern = Pattern.compile(string.replace("?", ""))

                        LinkHighlighter.linkify(
                            breakdownText,
                            pattern,
                            o,
                            primaryColor,
                            this
                        )
                    } else {
                        Log.w("Breakdown", "Missing key '$key' in: $obj")
                    }
                }
            }

            is ExpansionGroup -> {
                breakdownText.text =
                    if (!preferences.isTraditional)
                        type.source
                    else
                        type.source_t

                audioUrl = lesson?.let { buildAudioUrl(type.audio, it) }

                // A null expansion_word list counts as empty, and the try wraps each entry so that
                // one bad entry is logged and skipped while the rest are still linkified.
                for (o in type.expansion_word ?: emptyList()) {
                    try {
                        val obj = when (o) {
                            is Map<*, *> ->
                                JSONObject(o)
                            is String ->
                                try {
                                    JSONObject(o)
                                } catch (e: JSONException) {
                                    JSONObject(wrapJsonObject(o))
                                }

                            else ->
                                JSONObject(wrapJsonObject(o.toString()))
                        }

                        val key = if (!preferences.isTraditional) "s" else "t"

                        if (obj.has(key)) {
                            val string = obj.getString(key)

                            val pattern = Pattern.compile(string)

                            LinkHighlighter.linkify(
                                breakdownText,
                                pattern,
                                o,
                                primaryColor,
                                this
                            )
                        } else {
                            Log.w("Breakdown", "Missing key '$key' in: $obj")
                        }
                    } catch (e: Exception) {
                        Log.e("Breakdown", "Failed to parse word: $o", e)
                    }
                }
            }

            is Examples -> {
                breakdownText.text =
                    if (!preferences.isTraditional) type.s else type.t

                for (sentence in type.sentence) {
                    val pattern = if (!preferences.isTraditional)
                        Pattern.compile(sentence.s)
                    else
                        Pattern.compile(sentence.t)

                    // Copies the group's audio onto each sentence object itself, so selecting that
                    // sentence later sets audioUrl to the shared clip.
                    sentence.audio = type.audio

                    LinkHighlighter.linkify(
                        breakdownText,
                        pattern,
                        sentence,
                        primaryColor,
                        this
                    )
                }
            }
        }
    }

    /**
     * Pleco and copy both act on the character field, which holds the selected segment's text, or
     * is empty if nothing has been selected yet.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.pleco -> {
                context.openInPleco(
                    characterText.text.toString()
                )
            }

            R.id.copy -> {
                context.copyToClipboard(
                    characterText.text.toString()
                )
            }

            R.id.add -> {
                // An unrecognised currentItem gives null, and then nothing is added.
                val word = parseCurrentWord()

                word?.let {
                    this.view.onAddWord(it)
                }
            }

            R.id.audio_button_layout -> {
                // Without a URL the host is asked to show a message instead of playing audio.
                audioUrl?.let(this.view::playAudio)
                    ?: this.view.showMessage("No audio clip available")
            }

            // Moves to the next span and wraps to 0 after the last, e.g. with 3 spans index 2 goes
            // to 0; both text and a non-empty spans list are required, and the buttons stay
            // disabled while the list is empty.
            R.id.forward -> {
                deselectSpan(text, spans[selectedIndex])

                selectedIndex =
                    if (selectedIndex < spans.size - 1)
                        selectedIndex + 1
                    else
                        0

                selectSpan(text, spans[selectedIndex])
                showPlayButton()
            }

            // Moves to the previous span and wraps from 0 to the last index, e.g. with 3 spans
            // index 0 goes to 2.
            R.id.backward -> {
                deselectSpan(text, spans[selectedIndex])

                selectedIndex =
                    if (selectedIndex > 0)
                        selectedIndex - 1
                    else
                        spans.size - 1

                selectSpan(text, spans[selectedIndex])
                showPlayButton()
            }
        }
    }
}
