/*
 * Builds a flat, ordered list of setup steps with an icon, a title and a detail string each,
 * choosing one of two sequences by a boolean passed to create. Both sequences contain the same
 * five pairing steps. The alternate sequence adds a title-less intro step before them and a
 * detail-less presets step after them. Callers read the result with copyItemsTo.
 */
package com.caldaro.oishare.help;

import android.content.Context;

import com.caldaro.oishare.R;

import java.util.ArrayList;
import java.util.List;

public class HelpTopicBuilder {
    private List<TopicItem> items;

    public HelpTopicBuilder() {
        this.items = new ArrayList<>();
    }

    /**
     * Five pairing steps using the same strings as HelpTopic's pairing topic, but with separate
     * icons for steps four and five.
     */
    private static void addPairingItems(Context context, HelpTopicBuilder builder) {
        TopicItem item = new TopicItem();
        item.setIconResId(R.drawable.help_001_1);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_one));
        item.setDetail(context.getResources().getString(R.string.label_set_up_step_one_instr));
        builder.addItem(item);

        item = new TopicItem();
        item.setIconResId(R.drawable.help_001_2);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_two));
        item.setDetail(context.getResources().getString(R.string.label_set_up_step_two_instr));
        builder.addItem(item);

        item = new TopicItem();
        item.setIconResId(R.drawable.help_001_3);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_three));
        item.setDetail(context.getResources().getString(R.string.label_set_up_step_three_instr));
        builder.addItem(item);

        item = new TopicItem();
        item.setIconResId(R.drawable.help_001_3_1);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_four));
        item.setDetail(context.getResources().getString(R.string.label_set_up_step_four_instr));
        builder.addItem(item);

        item = new TopicItem();
        item.setIconResId(R.drawable.help_001_3_2);
        item.setTitle(context.getResources().getString(R.string.label_set_up_step_five));
        item.setDetail(context.getResources().getString(R.string.label_set_up_step_five_instr));
        builder.addItem(item);
    }

    private static void addDefaultItems(Context context, HelpTopicBuilder builder) {
        addPairingItems(context, builder);
    }

    /**
     * Produces seven items in all: the intro (no title), the five pairing steps, then the presets
     * step (no detail), so both title and detail can be null here.
     */
    private static void addAlternateItems(Context context, HelpTopicBuilder builder) {
        TopicItem item = new TopicItem();
        item.setIconResId(R.drawable.help_000_0);
        item.setDetail(context.getResources().getString(R.string.label_get_started_instr));
        builder.addItem(item);

        addPairingItems(context, builder);

        item = new TopicItem();
        item.setIconResId(R.drawable.help_000_5);
        item.setTitle(context.getResources().getString(R.string.label_set_up_presets));
        builder.addItem(item);
    }

    /**
     * useDefault true gives the five pairing steps; false gives the seven-item alternate sequence.
     */
    public static HelpTopicBuilder create(Context context, boolean useDefault) {
        HelpTopicBuilder ans = new HelpTopicBuilder();
        if (useDefault)
            addDefaultItems(context, ans);
        else
            addAlternateItems(context, ans);

        return ans;
    }

    public void addItem(TopicItem item) {
        this.items.add(item);
    }

    /**
     * Appends without clearing, so calling twice repeats every item; the caller's list shares the
     * same TopicItem references.
     */
    public void copyItemsTo(List<TopicItem> list) {
        list.addAll(this.items);
    }

    /**
     * Plain holder whose fields stay null until set; the intro and presets items leave one field
     * null.
     */
    public static class TopicItem {
        private Integer iconResId;
        private String title;
        private String detail;

        public Integer getIconResId() {
            return iconResId;
        }

        public String getDetail() {
            return detail;
        }

        public String getTitle() {
            return title;
        }

        public void setIconResId(Integer resId) {
            this.iconResId = resId;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
