// Stand-in for Google Play services' Tasks API: called when a task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
