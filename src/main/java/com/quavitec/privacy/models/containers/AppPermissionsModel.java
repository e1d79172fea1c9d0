/*
 * Holds one permission's name, description, icon and integer protection level.
 */
package com.quavitec.privacy.models.containers;

import android.graphics.drawable.Drawable;

public class AppPermissionsModel {
    public String permissionDescription;
    public Drawable permissionIcon;
    public String permissionName;
    public int permissionProtectionLvl;
}
