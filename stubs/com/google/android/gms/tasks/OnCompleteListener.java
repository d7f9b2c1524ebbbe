// Stand-in for Google Play services (tasks: OnCompleteListener), used because the real library is not available here.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
    void onComplete(@NonNull Task<T> task);
}
