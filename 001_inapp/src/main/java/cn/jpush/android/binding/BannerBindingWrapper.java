/*
 * Builds a banner's view tree in code from a BannerMessage and keeps its root and image view for
 * the window manager and image loader. inflate must run first and return 0; until then both
 * getters return null. The banner style decides the layout: image alone fills the row, text alone
 * hides the image, and both puts a fixed-size image before the texts. Colours, radius and
 * elevation come from the message, with white, light grey and the given defaults when a colour is
 * empty.
 */
package cn.jpush.android.binding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.inapp.InAppLayoutConfig;
import cn.jpush.android.model.BannerMessage;
import cn.jpush.android.model.InAppAction;
import cn.jpush.android.model.TextStyle;

/**
 * A banner built in code: image, title and content, and a close control.
 */
public class BannerBindingWrapper extends BindingWrapper {
    /**
     * Set only after inflate has built every view without throwing; otherwise they keep their
     * earlier value, which is null on a new wrapper.
     */
    private LinearLayout rootView;
    private ImageView imageView;

    public BannerBindingWrapper(InAppLayoutConfig layoutConfig, BannerMessage message) {
        super(layoutConfig, message);
    }

    @Override
    public int inflate(Context context, Map<InAppAction, View.OnClickListener> actionListeners,
                       View.OnClickListener dismissListener) {
        // With no listener map there is nothing to bind, so no view is built and -1 is returned.
        if (actionListeners == null) {
            return -1;
        }
        try {
            BannerMessage banner = (BannerMessage) message;
            float density = context.getResources().getDisplayMetrics().density;
            // 8 dp in px, rounded; at density 2.0 this is 16 px on every side and between the
            // image and the texts.
            int padding = Math.round(8 * density);

            LinearLayout root = new LinearLayout(context);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(color(banner.getBackgroundColor(), Color.WHITE));
            // The message's radius and elevation are in dp and are scaled to px here, e.g. 6 dp at
            // density 3.0 gives 18 px.
            background.setCornerRadius(banner.getCornerRadius() * density);
            background.setStroke(Math.round(density), color(banner.getBorderColor(), Color.LTGRAY));
            root.setBackground(background);
            root.setElevation(banner.getElevation() * density);
            // A tap anywhere on the banner runs the listener stored under the banner's action;
            // when the map has no entry for it the listener is null and the tap does nothing.
            root.setOnClickListener(actionListeners.get(banner.getAction()));

            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            boolean imageOnly = banner.getBannerStyle() == 0;
            // Image only: the image wraps its content and takes weight 1, so it spreads over the
            // row. Otherwise it is a fixed square of the layout config's image size with weight 0.
            int imageSize = imageOnly ? ViewGroup.LayoutParams.WRAP_CONTENT : getImageSize();
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize, imageOnly ? 1 : 0);
            imageParams.setMarginEnd(padding);
            // Text only uses GONE, so the image and its end margin take no room.
            image.setVisibility(banner.getBannerStyle() == 1 ? View.GONE : View.VISIBLE);
            root.addView(image, imageParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(text(context, banner.getTitle(), Color.BLACK, 16));
            texts.addView(text(context, banner.getContent(), Color.DKGRAY, 14));
            texts.setVisibility(imageOnly ? View.GONE : View.VISIBLE);
            // Width 0 with weight 1 gives the texts whatever width the image and the close control
            // leave.
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView close = new TextView(context);
            close.setText("Close");
            close.setPadding(padding, padding, 0, padding);
            close.setTextColor(Color.GRAY);
            close.setOnClickListener(dismissListener);
            root.addView(close);

            rootView = root;
            imageView = image;
            return 0;
        } catch (Throwable throwable) {
            Logger.w("BannerBindingWrapper", "can not lay out banner: " + throwable);
            return 1228;
        }
    }

    /**
     * The size is in sp; a style size of 0 or less falls back to the default, so a title with size
     * 0 is drawn at 16 sp.
     */
    private static TextView text(Context context, TextStyle style, int defaultColor, int defaultSize) {
        TextView view = new TextView(context);
        view.setText(style.getText());
        view.setTextColor(color(style.getColor(), defaultColor));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize() > 0 ? style.getTextSize() : defaultSize);
        return view;
    }

    /** An invalid colour throws, and the banner is not laid out. */
    private static int color(String value, int defaultColor) {
        return TextUtils.isEmpty(value) ? defaultColor : Color.parseColor(value);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public ImageView getImageView() {
        return imageView;
    }
}
