/*
 * Holds a banner image's URL, set through its Builder; build returns the very instance the setter
 * wrote, so calling setImageUrl after build still changes it.
 */
package cn.jpush.android.model;

public class ImageStyle {
    private String imageUrl;

    public static Builder builder() {
        return new Builder();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public static class Builder {
        private final ImageStyle style = new ImageStyle();

        public Builder setImageUrl(String imageUrl) {
            style.imageUrl = imageUrl;
            return this;
        }

        public ImageStyle build() {
            return style;
        }
    }
}
