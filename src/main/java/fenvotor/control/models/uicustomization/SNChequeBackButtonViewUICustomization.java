package fenvotor.control.models.uicustomization;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.ColorRes;

import fenvotor.scanovateimaging.R;

/**
 * Model class for ChequeBackButtonView UI customization.
 */
public class SNChequeBackButtonViewUICustomization implements Parcelable {

    /**
     * Side for back button view.
     */
    public enum SNSide implements Parcelable {
        /**
         * Left.
         */
        LEFT,
        /**
         * Right.
         */
        RIGHT;

        /**
         * Parcelable mandatory creator.
         */
        public static final Creator<SNSide> CREATOR = new Creator<SNSide>() {
            @Override
            public SNSide createFromParcel(Parcel in) {
                // Reads back the ordinal written by writeToParcel, so the constant order is part
                // of the parcel format. Reordering or inserting constants changes which side a
                // parceled value comes back as, and an index outside 0..1 throws
                // ArrayIndexOutOfBoundsException.
                return SNSide.values()[in.readInt()];
            }

            @Override
            public SNSide[] newArray(int size) {
                return new SNSide[size];
            }
        };

        /**
         * Parcelable mandatory method.
         * @return 0
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Method to flatten the object, must support the CREATOR array.
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written. May be 0 or
         *              PARCELABLE_WRITE_RETURN_VALUE.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, for example RIGHT as 1, and CREATOR maps it back
            // through values().
            dest.writeInt(ordinal());
        }
    }

    /**
     * Shape for arrow shown on back button.
     */
    public enum SNShape implements Parcelable {
        /**
         * Arrow shape with only end arrowhead.
         */
        ARROW_HEAD,
        /**
         * Arrow shape with both end arrowheads.
         */
        ARROW_HEAD_AND_TAIL,
        /**
         * Shape of X character.
         */
        X;

        /**
         * Parcelable mandatory creator.
         */
        public static final Creator<SNShape> CREATOR = new Creator<SNShape>() {
            @Override
            public SNShape createFromParcel(Parcel in) {
                // Same ordinal scheme as SNSide: ARROW_HEAD is 0, ARROW_HEAD_AND_TAIL 1 and X 2.
                // Reordering the constants changes what a parceled value means, and any index
                // outside 0..2 throws.
                return SNShape.values()[in.readInt()];
            }

            @Override
            public SNShape[] newArray(int size) {
                return new SNShape[size];
            }
        };

        /**
         * Parcelable mandatory method.
         * @return 0
         */
        @Override
         public int describeContents() {
            return 0;
        }

        /**
         * Method to flatten the object, must support the CREATOR array.
         * @param dest  The Parcel in which the object should be written.
         * @param flags Additional flags about how the object should be written. May be 0 or
         *              PARCELABLE_WRITE_RETURN_VALUE.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * These defaults apply only to objects from the no-argument constructor. The Parcel
     * constructor overwrites all three fields.
     */
    private SNSide side = SNSide.RIGHT;
    private SNShape shape = SNShape.ARROW_HEAD;
    /**
     * Holds a color resource id, not an ARGB value, so it has to be resolved through Resources
     * before drawing.
     */
    @ColorRes
    private int color = R.color.snWhite;

    /**
     * Constructor for model class. Prepares object with default values.
     */
    public SNChequeBackButtonViewUICustomization() {
        //do nothing
    }

    /**
     * Constructor used by CREATOR to instantiate object.
     * @param in Parcel to be used for unserialization.
     */
    protected SNChequeBackButtonViewUICustomization(Parcel in) {
        // Fields are read in the same order writeToParcel writes them: side, shape, then color.
        // Each enum is read with its own class loader because writeParcelable stored its class
        // name along with the ordinal.
        side = in.readParcelable(SNSide.class.getClassLoader());
        shape = in.readParcelable(SNShape.class.getClassLoader());
        color = in.readInt();
    }

    /**
     * Parcelable mandatory creator.
     */
    public static final Creator<SNChequeBackButtonViewUICustomization> CREATOR = new Creator<SNChequeBackButtonViewUICustomization>() {
        @Override
        public SNChequeBackButtonViewUICustomization createFromParcel(Parcel in) {
            return new SNChequeBackButtonViewUICustomization(in);
        }

        @Override
        public SNChequeBackButtonViewUICustomization[] newArray(int size) {
            return new SNChequeBackButtonViewUICustomization[size];
        }
    };

    /**
     * Parcelable mandatory method.
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Method to flatten the object, must support the CREATOR array.
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null side or shape, which the setters allow, is written as a null marker and read back
        // as null.
        dest.writeParcelable(side, flags);
        dest.writeParcelable(shape, flags);
        dest.writeInt(color);
    }

    /**
     * Gets side for back button view.
     * @return side
     */
    public SNSide getSide() {
        return side;
    }

    /**
     * Sets side for back button view. Default is RIGHT.
     * @param side Side enum value.
     */
    public void setSide(SNSide side) {
        this.side = side;
    }

    /**
     * Gets shape for arrow.
     * @return shape
     */
    public SNShape getShape() {
        return shape;
    }

    /**
     * Sets shape for arrow. Default is ARROW_HEAD.
     * @param shape Shape enum value.
     */
    public void setShape(SNShape shape) {
        this.shape = shape;
    }

    /**
     * Gets color for arrow.
     * @return color resource id
     */
    @ColorRes
    public int getColor() {
        return color;
    }

    /**
     * Sets color for arrow. Default is WHITE.
     * @param color Resource id of color value.
     */
    public void setColor(@ColorRes int color) {
        this.color = color;
    }
}
