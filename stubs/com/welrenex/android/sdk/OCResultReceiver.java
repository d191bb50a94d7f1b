// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// what an app implements to get the SDK's results (Bundles).
package com.welrenex.android.sdk;

import android.os.Bundle;

public interface OCResultReceiver {
    void onResultReceived(Bundle bundle);
}
