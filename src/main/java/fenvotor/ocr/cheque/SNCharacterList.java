package fenvotor.ocr.cheque;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of SNCharacter that can be sent through a Parcel. The whole list is written as one typed
 * list.
 */
public class SNCharacterList extends ArrayList<SNCharacter> implements Parcelable
{
    public static final Creator<SNCharacterList> CREATOR = new Creator<SNCharacterList>()
    {
        @Override
        public SNCharacterList createFromParcel(Parcel in)
        {
            return new SNCharacterList(in);
        }// end of method

        @Override
        public SNCharacterList[] newArray(int size)
        {
            return new SNCharacterList[size];
        }// end of method
    };

    public SNCharacterList(List<SNCharacter> collection)
    {
        super(collection);
    }// end of overloaded constructor

    public SNCharacterList()
    {
        super();
    }// end of method

    protected SNCharacterList(Parcel in)
    {
        // The implicit super() leaves the list empty, and readTypedList fills it with what
        // writeTypedList wrote.
        in.readTypedList(this, SNCharacter.CREATOR);
    }// end of method

    @Override
    public int describeContents()
    {
        return 0;
    }// end of method

    @Override
    public void writeToParcel(Parcel dest,
                              int flags)
    {
        // Writes the size and then each element through SNCharacter.writeToParcel.
        dest.writeTypedList(this);
    }// end of method
}// end of class
