package llc.chinesepod.android.models.chinesepod.lessons;

/**
 * A word of a dialogue sentence: the same fields as a word of an expansion sentence.
 */
public class SentenceWords extends ExpansionWord {
}
