/*
 * Stand-in for the Wearable Support library's ComplicationData (no registry serves that library).
 * What a provider sends for one complication: its type and the fields the Builder set. As in the
 * library, building data without its type's main field (short text, long text, icon) throws.
 */
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Only the short text, long text and icon types exist in this stub, and the class is not
 * Parcelable, unlike the library's ComplicationData, which has more types such as ranged value and
 * small image and is parcelled between provider and watch face.
 */
public class ComplicationData {

    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_ICON = 6;

    private final int type;
    private final ComplicationText shortText;
    private final ComplicationText shortTitle;
    private final ComplicationText longText;
    private final ComplicationText longTitle;
    private final Icon icon;
    private final PendingIntent tapAction;

    private ComplicationData(Builder builder) {
        type = builder.type;
        shortText = builder.shortText;
        shortTitle = builder.shortTitle;
        longText = builder.longText;
        longTitle = builder.longTitle;
        icon = builder.icon;
        tapAction = builder.tapAction;
    }

    public int getType() {
        return type;
    }

    public ComplicationText getShortText() {
        return shortText;
    }

    public ComplicationText getShortTitle() {
        return shortTitle;
    }

    public ComplicationText getLongText() {
        return longText;
    }

    public ComplicationText getLongTitle() {
        return longTitle;
    }

    public Icon getIcon() {
        return icon;
    }

    public PendingIntent getTapAction() {
        return tapAction;
    }

    /** Collects the fields of one ComplicationData. */
    public static final class Builder {
        private final int type;
        private ComplicationText shortText;
        private ComplicationText shortTitle;
        private ComplicationText longText;
        private ComplicationText longTitle;
        private Icon icon;
        private PendingIntent tapAction;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setShortText(ComplicationText shortText) {
            this.shortText = shortText;
            return this;
        }

        public Builder setShortTitle(ComplicationText shortTitle) {
            this.shortTitle = shortTitle;
            return this;
        }

        public Builder setLongText(ComplicationText longText) {
            this.longText = longText;
            return this;
        }

        public Builder setLongTitle(ComplicationText longTitle) {
            this.longTitle = longTitle;
            return this;
        }

        public Builder setIcon(Icon icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            this.tapAction = tapAction;
            return this;
        }

        public ComplicationData build() {
            if ((type == TYPE_SHORT_TEXT && shortText == null) || (type == TYPE_LONG_TEXT && longText == null)
                    || (type == TYPE_ICON && icon == null)) {
                throw new IllegalStateException("The main field of type " + type + " is not set");
            }
            return new ComplicationData(this);
        }
    }
}
