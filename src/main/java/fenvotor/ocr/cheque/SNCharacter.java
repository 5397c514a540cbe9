package fenvotor.ocr.cheque;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Keep;

@Keep
public class SNCharacter implements Parcelable
{
    public static final Parcelable.Creator<SNCharacter> CREATOR = new Parcelable.Creator<SNCharacter>()
    {
        @Override
        public SNCharacter createFromParcel(Parcel source)
        {
            return new SNCharacter(source);
        }// end of method

        @Override
        public SNCharacter[] newArray(int size)
        {
            return new SNCharacter[size];
        }// end of method
    };
    private float correlation;
    private char character;

    public SNCharacter(char character,
                       float correlation)
    {
        this.character = character;
        this.correlation = correlation;
    }// end of overloaded constructor

    /**
     * Fields are read in the order writeToParcel writes them: the character as an int, then the
     * correlation. Changing one order requires changing the other.
     */
    protected SNCharacter(Parcel in)
    {
        this.character = (char) in.readInt();
        this.correlation = in.readFloat();
    }// end of method

    @Override
    public void writeToParcel(Parcel dest,
                              int flags)
    {
        // Parcel has no char writer, so the char is widened to an int and cast back when read.
        dest.writeInt(character);
        dest.writeFloat(correlation);
    }// end of method

    public float getCorrelation()
    {
        return correlation;
    }// end of method

    public char getCharacter()
    {
        return character;
    }// end of method

    @Override
    public int describeContents()
    {
        return 0;
    }// end of method

    @Override
    public String toString()
    {
        return "Character: "
                + character
                + ", Correlation: "
                + correlation
                + "\n";
    }// end of method
}// end of class
