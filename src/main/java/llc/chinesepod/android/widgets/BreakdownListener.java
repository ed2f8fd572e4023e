package llc.chinesepod.android.widgets;

import llc.chinesepod.android.models.chinesepod.decks.Word;

/**
 * The host of a BreakdownSheet: it adds the selected word to a deck, plays its audio and shows
 * the sheet's messages.
 */
public interface BreakdownListener {
    void onAddWord(Word word);

    void playAudio(String url);

    void showMessage(String message);
}
