package com.mivorio.dev887273.app1064086;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The owner's track fields are left unchanged.
 */
final class TrackInfoFailureRunnable implements Runnable {

    final Audio618520 owner;

    TrackInfoFailureRunnable(Audio618520 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
