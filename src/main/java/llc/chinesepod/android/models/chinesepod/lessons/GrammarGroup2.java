package llc.chinesepod.android.models.chinesepod.lessons;

import java.util.List;

import l8.a_2;
import l8.c_2;

/**
 * No constructor sets these fields, so all three are null until a setter runs.
 */
public class GrammarGroup2 {

    @c_2("examples")
    @a_2
    private List<Examples> examples;
    @c_2("grammar")
    @a_2
    private GrammarNew grammar;
    /**
     * Kept as raw text. Nothing here parses it or checks its format.
     */
    @c_2("updatedAt")
    @a_2
    private String updatedAt;

    public List<Examples> getExamples() {
        return examples;
    }

    public void setExamples(List<Examples> examples) {
        this.examples = examples;
    }

    public GrammarNew getGrammar() {
        return grammar;
    }

    public void setGrammar(GrammarNew grammar) {
        this.grammar = grammar;
    }

    public String getUpdatedAt() {

        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
