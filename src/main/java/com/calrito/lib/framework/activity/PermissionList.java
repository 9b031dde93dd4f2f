package com.calrito.lib.framework.activity;

import java.util.ArrayList;

/** A list of Android permission names. */
public class PermissionList extends ArrayList<String> {
}
