package com.telvolor.android.livesdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One exercise of a lesson. Each copy that arrives from the API equals every other copy with the
 * same id.
 */
public class Exercise implements Serializable {

    public enum ViewType implements Serializable {
        DEMONSTRATION,
        QUESTION,
        PROMPT_AND_LISTEN
    }

    public enum ContentBlockType implements Serializable {
        TEXT,
        BLANK,
        IMAGE
    }

    public static class ContentBlock implements Serializable {
        ContentBlockType typename;
        Definition definition;

        /**
         * The block's text in the given locale, such as "en_US".
         */
        String getTextForLocale(String locale) {
            return definition.text.get(locale);
        }
    }

    public static class Definition implements Serializable {
        /**
         * The text of the block by locale.
         */
        HashMap<String, String> text;
        String imageUrl;
    }

    String _id;
    ViewType typename;
    ArrayList<ContentBlock> mainContent;

    @Override
    public boolean equals(Object o) {
        return o instanceof Exercise && _id != null && _id.equals(((Exercise) o)._id);
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
