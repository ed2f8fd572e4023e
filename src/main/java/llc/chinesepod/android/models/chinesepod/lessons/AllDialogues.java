/*
 * Holds a list of DialogueGroup entries and speaker strings; both stay null until assigned.
 */
package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.ArrayList;

public class AllDialogues {
    public ArrayList<DialogueGroup> dialogue;
    public ArrayList<String> speakers;
}
