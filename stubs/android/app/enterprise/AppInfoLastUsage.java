// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfoLastUsage extends AppInfo implements Parcelable {

    public int mLaunchCountPerMonth;
    public long mLastAppUsage;
    public long mLastLaunchTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mPackageName);
        out.writeDouble(mUsage);
        out.writeInt(mLaunchCountPerMonth);
        out.writeLong(mLastAppUsage);
        out.writeLong(mLastLaunchTime);
    }
}
