/*
 * Gson model for a grammar point: its example groups, a nested detail record and an update stamp,
 * each exposed through plain getters and setters.
 */
package llc.chinesepod.android.models.chinesepod;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import llc.chinesepod.android.models.chinesepod.lessons.ExpansionGroup;

public class Grammar {
    @SerializedName("examples")
    @Expose
    private List<ExpansionGroup> examples;

    @SerializedName("grammar")
    @Expose
    private GrammarDetail grammar;

    /**
     * Kept as the raw JSON string, with no date parsing here.
     */
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;


    public List<ExpansionGroup> getExamples() {
        return examples;
    }

    public void setExamples(List<ExpansionGroup> examples) {
        this.examples = examples;
    }

    public GrammarDetail getGrammar() {
        return grammar;
    }

    public void setGrammar(GrammarDetail grammar) {
        this.grammar = grammar;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * This class is not static, so each instance is tied to an enclosing Grammar object.
     */
    public class GrammarDetail{
        @SerializedName("name")
        @Expose
        private String name;

        @SerializedName("introduction")
        @Expose
        private String introduction;

        @SerializedName("tree")
        @Expose
        private String tree;

        /**
         * Boxed Integer, so an absent id stays null instead of becoming 0.
         */
        @SerializedName("id")
        @Expose
        private Integer id;

        @SerializedName("createdAt")
        @Expose
        private String createdAt;

        public String getCreatedAt() {
            return createdAt;
        }

        public Integer getId() {
            return id;
        }

        public String getIntroduction() {
            return introduction;
        }

        public String getName() {
            return name;
        }

        /**
         * Returned as the raw string from the JSON, with no parsing into any structure here.
         */
        public String getTree() {
            return tree;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setIntroduction(String introduction) {
            this.introduction = introduction;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTree(String tree) {
            this.tree = tree;
        }
    }
}
