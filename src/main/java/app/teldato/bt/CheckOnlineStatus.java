package app.teldato.bt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether a network is connected before the app calls the back end. */
public class CheckOnlineStatus {

    Context context;

    public CheckOnlineStatus(Context context) {
        this.context = context;
    }

    public boolean isOnLine() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
