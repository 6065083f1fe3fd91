/*
 * Receives requestPermissions answers: the request code, or the denied permissions.
 */
package com.lorrelix.kriyo.utils;

import java.util.List;

public interface PermissionListener {
    void onGranted(int what);

    void onDenied(List<String> permissions);
}
