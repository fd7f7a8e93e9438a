/*
 * Parcelable holder for one rate row's time, time type and rate strings. writeToParcel and the
 * Parcel constructor must keep the same field order (time, timeType, rate), because a Parcel reads
 * values back by position.
 */
package garvitor.tr.com.katu.garvitor;

import android.os.Parcel;
import android.os.Parcelable;

public class PostModel implements Parcelable {


    private String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    private String timeType;

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    private String rate;

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    protected PostModel(Parcel in) {
        time = in.readString();
        timeType = in.readString();
        rate = in.readString();
    }

    public PostModel(){ }

    /**
     * The Parcelable mechanism looks up this static field to rebuild single instances and arrays.
     */
    public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(timeType);
        dest.writeString(rate);
    }
}
