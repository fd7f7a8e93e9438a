/*
 * Checks PostModel's Parcelable round trip: a row written with writeToParcel and read back through
 * CREATOR keeps Time, TimeType and Rate. This holds only if both sides use one field order.
 */
package garvitor.tr.com.katu.garvitor;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostModelTest {

    @Test
    public void rowComesBackFromAParcelInItsFieldOrder() {
        PostModel row = new PostModel();
        row.setTime("15");
        row.setTimeType("MINUTES");
        row.setRate("32.4400");
        Parcel parcel = Parcel.obtain();
        row.writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise createFromParcel would begin reading past the written
        // data.
        parcel.setDataPosition(0);

        PostModel back = PostModel.CREATOR.createFromParcel(parcel);
        assertEquals("15", back.getTime());
        assertEquals("MINUTES", back.getTimeType());
        assertEquals("32.4400", back.getRate());
    }
}
