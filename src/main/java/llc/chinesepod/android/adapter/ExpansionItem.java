/*
 * Pairs a string with an ExpansionGroup; getGroup returns the ExpansionGroup passed second and
 * getTitle returns the string passed first.
 */
package llc.chinesepod.android.adapter;

import llc.chinesepod.android.models.chinesepod.lessons.ExpansionGroup;

class ExpansionItem {
    private String group;
    private ExpansionGroup title;

    public ExpansionItem(String group, ExpansionGroup title) {
        this.group = group;
        this.title = title;
    }

    public ExpansionGroup getGroup() {
        return title;
    }

    public String getTitle() {
        return group;
    }
}
