/*
 * Holds a piece of text with its colour and size, set only through the nested Builder because the
 * class has no setters.
 */
package cn.jpush.android.model;

public class TextStyle {
    private String text;
    private String color;
    private int textSize;

    public static Builder builder() {
        return new Builder();
    }

    public String getText() {
        return text;
    }

    /** "#RRGGBB", or empty for the default. */
    public String getColor() {
        return color;
    }

    /** In sp; 0 or less for the default. */
    public int getTextSize() {
        return textSize;
    }

    public static class Builder {
        /**
         * The builder writes straight into this one TextStyle, and build returns that same
         * instance rather than a copy. Fields never set stay null, or 0 for the size, which
         * getTextSize treats as the default.
         */
        private final TextStyle style = new TextStyle();

        public Builder setText(String text) {
            style.text = text;
            return this;
        }

        public Builder setColor(String color) {
            style.color = color;
            return this;
        }

        public Builder setTextSize(int textSize) {
            style.textSize = textSize;
            return this;
        }

        public TextStyle build() {
            return style;
        }
    }
}
