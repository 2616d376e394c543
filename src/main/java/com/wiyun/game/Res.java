/*
 * Converts resource names into resource ids and strings at run time through the app's Resources.
 * Every helper goes through getIdentifier and differs only in the resource type it passes. The
 * remaining methods are second names that return the same result. The nested id and drawable
 * classes look each of their names up once and keep the results in fields that screens read in
 * place of generated constants.
 */
package com.wiyun.game;

import android.content.Context;

/**
 * Looks up the app's resources by name (Resources.getIdentifier in the app's package), so the SDK
 * screens need no generated R class. It uses WiGame's context, which falls back to the
 * application, so it works before any SDK screen has started. An unknown name gives 0.
 */
public class Res {
    /**
     * The type is a resource type name such as "layout" or "id", and the package comes from
     * WiGame's context, so only the hosting app's resources are searched; the lookup runs again on
     * every call, with nothing cached here.
     */
    public static int getIdentifier(String name, String type) {
        Context context = WiGame.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    /**
     * Returns the same value as getLayoutId and exists only as another name for callers.
     */
    public static int getLayout(String name) {
        return getLayoutId(name);
    }

    public static int layout(String name) {
        return getLayoutId(name);
    }

    /**
     * Finds view ids declared in the layouts; pass the result to findViewById, as
     * SingleListActivity does with "wy_text" and "wy_text2".
     */
    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int stringId(String name) {
        return getStringId(name);
    }

    /**
     * An unknown name resolves to 0, and Context.getString then throws Resources.NotFoundException
     * rather than returning null, so a string missing from the app fails here.
     */
    public static String getString(String name) {
        return WiGame.getContext().getString(getStringId(name));
    }

    public static String string(String name) {
        return getString(name);
    }

    /**
     * Returns the raw text with its format specifiers still in it, ready for String.format;
     * getMoreView, for example, formats such a string with the count of items left.
     */
    public static String getFormat(String name) {
        return getString(name);
    }

    public static String getText(String name) {
        return getString(name);
    }

    /**
     * Looks the name up as a plurals resource; quantity picks the form (in English, 1 takes the
     * "one" form and 5 the "other"), and args fill that form's specifiers, so quantity usually
     * appears among args as well when the number should be shown.
     */
    public static String getQuantityString(String name, int quantity, Object... args) {
        return WiGame.getContext().getResources().getQuantityString(getIdentifier(name, "plurals"), quantity, args);
    }

    /**
     * Returns an id, not a Drawable, so the caller still loads it, as loadAvatar does with
     * BitmapFactory.decodeResource.
     */
    public static int getDrawable(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getDrawableId(String name) {
        return getDrawable(name);
    }

    /** The view ids that screens read as fields. */
    public static final class id {
        /**
         * These fields are set when the id class is first used, one getId call each, so
         * WiGame.getContext must work by then; they are not compile-time constants, so they cannot
         * be case labels in a switch, and a name absent from the layouts leaves its field 0.
         */
        public static final int wy_button = getId("wy_button");
        public static final int wy_button2 = getId("wy_button2");
        public static final int wy_button3 = getId("wy_button3");
        public static final int wy_button4 = getId("wy_button4");
        public static final int wy_button5 = getId("wy_button5");
        public static final int wy_button_bar = getId("wy_button_bar");
        public static final int wy_center_area = getId("wy_center_area");
        public static final int wy_checkbox = getId("wy_checkbox");
        public static final int wy_checkbox2 = getId("wy_checkbox2");
        public static final int wy_edit = getId("wy_edit");
        public static final int wy_gallery = getId("wy_gallery");
        public static final int wy_grid = getId("wy_grid");
        public static final int wy_image = getId("wy_image");
        public static final int wy_image2 = getId("wy_image2");
        public static final int wy_image3 = getId("wy_image3");
        public static final int wy_image4 = getId("wy_image4");
        public static final int wy_image5 = getId("wy_image5");
        public static final int wy_panel = getId("wy_panel");
        public static final int wy_panel2 = getId("wy_panel2");
        public static final int wy_panel3 = getId("wy_panel3");
        public static final int wy_panel4 = getId("wy_panel4");
        public static final int wy_placeholder = getId("wy_placeholder");
        public static final int wy_progress = getId("wy_progress");
        public static final int wy_seekbar = getId("wy_seekbar");
        public static final int wy_tab = getId("wy_tab");
        public static final int wy_tab2 = getId("wy_tab2");
        public static final int wy_tab3 = getId("wy_tab3");
        public static final int wy_tab4 = getId("wy_tab4");
        public static final int wy_tab5 = getId("wy_tab5");
        public static final int wy_tab6 = getId("wy_tab6");
        public static final int wy_tab7 = getId("wy_tab7");
        public static final int wy_tab_bar = getId("wy_tab_bar");
        public static final int wy_text = getId("wy_text");
        public static final int wy_text2 = getId("wy_text2");
        public static final int wy_text3 = getId("wy_text3");
        public static final int wy_text4 = getId("wy_text4");
        public static final int wy_text5 = getId("wy_text5");
        public static final int wy_text6 = getId("wy_text6");
        public static final int wy_text7 = getId("wy_text7");
        public static final int wy_text8 = getId("wy_text8");
    }

    /** The drawables that screens read as fields. */
    public static final class drawable {
        /**
         * These fields are resolved once when the drawable class is first used, like the ids, and
         * a name the app lacks stays 0 for as long as the process lives.
         */
        public static final int wy_button_style1 = getDrawable("wy_button_style1");
        public static final int wy_button_style3 = getDrawable("wy_button_style3");
        public static final int wy_icon_add_to_favorite = getDrawable("wy_icon_add_to_favorite");
        public static final int wy_icon_disclosure_indicator = getDrawable("wy_icon_disclosure_indicator");
        public static final int wy_icon_friends = getDrawable("wy_icon_friends");
        public static final int wy_icon_games = getDrawable("wy_icon_games");
        public static final int wy_icon_locate = getDrawable("wy_icon_locate");
        public static final int wy_icon_locked = getDrawable("wy_icon_locked");
        public static final int wy_icon_loss = getDrawable("wy_icon_loss");
        public static final int wy_icon_medal_bronze = getDrawable("wy_icon_medal_bronze");
        public static final int wy_icon_medal_gold = getDrawable("wy_icon_medal_gold");
        public static final int wy_icon_medal_silver = getDrawable("wy_icon_medal_silver");
        public static final int wy_icon_reject = getDrawable("wy_icon_reject");
        public static final int wy_icon_remove_from_favorite = getDrawable("wy_icon_remove_from_favorite");
        public static final int wy_icon_share_app = getDrawable("wy_icon_share_app");
        public static final int wy_icon_tie = getDrawable("wy_icon_tie");
        public static final int wy_icon_topic = getDrawable("wy_icon_topic");
        public static final int wy_icon_topic_idea = getDrawable("wy_icon_topic_idea");
        public static final int wy_icon_topic_praise = getDrawable("wy_icon_topic_praise");
        public static final int wy_icon_topic_problem = getDrawable("wy_icon_topic_problem");
        public static final int wy_icon_topic_question = getDrawable("wy_icon_topic_question");
        public static final int wy_icon_win = getDrawable("wy_icon_win");
        public static final int wy_icon_wiyun_logo = getDrawable("wy_icon_wiyun_logo");
        public static final int wy_separator_style2 = getDrawable("wy_separator_style2");
    }
}
