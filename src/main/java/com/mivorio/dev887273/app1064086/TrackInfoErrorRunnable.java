/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev887273.app1064086;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio618518 owner;

    TrackInfoErrorRunnable(Audio618518 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }
}
