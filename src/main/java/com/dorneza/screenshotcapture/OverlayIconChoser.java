package com.dorneza.screenshotcapture;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Row of cards, one per overlay icon. A tap saves the chosen index and notifies the listener.
 */
public class OverlayIconChoser extends LinearLayout {
    Context context;
    LinearLayout parent;
    FrameLayout optionFrame;
    ImageView option;
    SharedPreference SP;
    float density;
    CardView optionWrapper;
    ArrayList<ImageView> availableIcons;
    View parentRoot;
    LayoutParams paramsWrapper, paramsLL;
    FrameLayout.LayoutParams paramsOption, paramsFL, paramsBg;
    ColorARGBT bgColor;
    View bgView;
    int margin, padding;
    OverlayIconChoserListener overlayIconChoserListener;

    public OverlayIconChoser(Context context, OverlayIconChoserListener overlayIconChoserListener,
                             ViewGroup root) {
        super(context);
        this.context = context;
        this.overlayIconChoserListener = overlayIconChoserListener;
        // With attachToRoot true, inflate returns root, so the chooser parent is looked up inside
        // root.
        parentRoot = LayoutInflater.from(context).inflate(R.layout.overlay_icon_choser,
                root, true);
        parent = parentRoot.findViewById(R.id.icon_chooser_parent);
        if (parent != null) {
            init();
        }
    }

    public OverlayIconChoser(Context context, OverlayIconChoserListener overlayIconChoserListener,
                             ViewGroup root, RelativeLayout.LayoutParams params) {
        super(context);
        this.context = context;
        this.overlayIconChoserListener = overlayIconChoserListener;
        // Inflated unattached so the given RelativeLayout params apply before adding it to root.
        parentRoot = LayoutInflater.from(context).inflate(R.layout.overlay_icon_choser,
                root, false);
        parentRoot.setLayoutParams(params);
        root.addView(parentRoot);
        parent = parentRoot.findViewById(R.id.icon_chooser_parent);
        if (parent != null) {
            init();
        }
    }

    public OverlayIconChoser(Context context) {
        super(context);
    }

    public OverlayIconChoser(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        parentRoot = LayoutInflater.from(context).inflate(R.layout.overlay_icon_choser,
                this, true);
        parent = parentRoot.findViewById(R.id.icon_chooser_parent);
        if (parent != null) {
            init();
        }
    }

    public void init() {
        // Clearing first keeps repeated init calls from duplicating cards. The update loops also
        // rely on every child being a card built by addOption.
        parent.removeAllViews();

        bgColor = new ColorARGBT(0, 0, 0, 0);
        density = context.getResources().getDisplayMetrics().density;
        // Both values are dp converted to px; at density 2.0, margin is 10 px and padding 14 px.
        margin = (int) (5 * density);
        padding = (int) (7 * density);
        paramsWrapper = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsFL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsBg = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // All cards share this one LayoutParams object, and all icons share paramsFL. Margins set
        // in addOption therefore apply to every option.
        paramsLL = paramsWrapper;
        paramsOption = paramsFL;
        for (int i = 0; i < AppUtils.overlayIconImgs.length; i++) {
            addOption(i);
        }
        updateColor();
    }

    private void addOption(final int index) {
        optionWrapper = new CardView(context);
        option = new ImageView(context);

        paramsLL.setMargins(margin, margin, margin, margin);
        optionWrapper.setLayoutParams(paramsLL);
        optionWrapper.setElevation(3 * density);
        optionWrapper.setCardBackgroundColor(bgColor.getColor());

        paramsOption.setMargins(padding, padding, padding, padding);
        option.setLayoutParams(paramsOption);
        option.setImageResource(AppUtils.overlayIconImgs[index]);
        option.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved index is the one FloatingImageView uses to pick its icon from the same
                // array.
                SharedPreference.set(context, "overlayIcon", index);
                if (overlayIconChoserListener != null) {
                    overlayIconChoserListener.onOverlayIconChanged();
                }
            }
        });
        optionWrapper.addView(option);

        parent.addView(optionWrapper);
    }

    public void updateColor() {
        int color = SharedPreference.getInt(context, "overlayColor");
        // Card backgrounds use a color chosen to contrast with the icon tint, so the icons stay
        // visible.
        int colorBg = ColorARGBT.getContrastColorBg(color);
        for (int i = 0; i < parent.getChildCount(); i++) {
            ((ImageView) ((CardView) parent.getChildAt(i)).getChildAt(0)).setColorFilter(color);
            ((CardView) parent.getChildAt(i)).setCardBackgroundColor(colorBg);
        }
    }

    public void updateTransparency() {
        int alpha = SharedPreference.getInt(context, "overlayTransparency");
        for (int i = 0; i < parent.getChildCount(); i++) {
            ((ImageView) ((CardView) parent.getChildAt(i)).getChildAt(0)).setImageAlpha(alpha);
        }
    }

    public void setColor(int color) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ((ImageView) ((CardView) parent.getChildAt(i)).getChildAt(0)).setColorFilter(color);
            ((ImageView) ((CardView) parent.getChildAt(i)).getChildAt(0))
                    .setImageAlpha(Color.alpha(color));
        }
    }

    public OverlayIconChoserListener getOverlayIconChoserListener() {
        return overlayIconChoserListener;
    }

    public void setOverlayIconChoserListener(OverlayIconChoserListener overlayIconChoserListener) {
        this.overlayIconChoserListener = overlayIconChoserListener;
    }

    public interface OverlayIconChoserListener {
        void onOverlayIconChanged();
    }
}
