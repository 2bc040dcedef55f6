// Stand-in for Google Play services' OnSuccessListener: the real library can't be had here. See README.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
  void onSuccess(T result);
}
