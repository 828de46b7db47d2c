/*
 * Sends three strings through an Android Parcel; CREATOR rebuilds the object through the Parcel
 * constructor. Neither side handles any BaseParcel data.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ThreeStringParcel extends BaseParcel {
    public String firstText;
    public String secondText;
    public String thirdText;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(firstText);
        dest.writeString(secondText);
        dest.writeString(thirdText);
    }

    public ThreeStringParcel() {
    }

    /**
     * Reads must follow the write order first, second, third: a Parcel holds values by position,
     * so swapping two writes without swapping the reads would swap the texts.
     */
    public ThreeStringParcel(Parcel in) {

        firstText = in.readString();
        secondText = in.readString();
        thirdText = in.readString();
    }

    public static final Parcelable.Creator<ThreeStringParcel> CREATOR = new Parcelable.Creator<ThreeStringParcel>() {
        @Override
        public ThreeStringParcel createFromParcel(Parcel source) {
            return new ThreeStringParcel(source);
        }

        @Override
        public ThreeStringParcel[] newArray(int size) {
            return new ThreeStringParcel[size];
        }
    };
}
