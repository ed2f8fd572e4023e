/*
 * Holds an id, English and pinyin strings together with a Sentence model; of these, only the
 * Sentence can be read back, through getSentence.
 */
package llc.chinesepod.android.adapter;

import llc.chinesepod.android.models.chinesepod.lessons.Sentence;

class SentenceRow {
    private String id;
    private String english;
    private String pinyin;
    private Sentence sentence;

    public SentenceRow(String id, String english, String pinyin, Sentence sentence) {
        this.id = id;
        this.english = english;
        this.pinyin = pinyin;
        this.sentence = sentence;
    }

    public Sentence getSentence() {
        return this.sentence;
    }
}
