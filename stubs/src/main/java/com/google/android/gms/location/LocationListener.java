// Stand-in for the Play services location listener: receives the fixes the fused provider forwards.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
