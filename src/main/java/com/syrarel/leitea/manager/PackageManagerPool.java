/*
 * Tracks in-progress PackageManager instances keyed by StoreCourse id, so each course id maps to
 * at most one manager. Adding another manager for the same id replaces the earlier one without
 * cancelling it. Managers remove themselves after a successful parse or a download failure.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

import com.syrarel.leitea.courseparse.StoreCourse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PackageManagerPool {
    private HashMap<String, PackageManager> mPackageManagersMap;

    public PackageManagerPool(Context context) {
        mPackageManagersMap = new HashMap<String, PackageManager>();
    }

    public void addPackageManager(PackageManager packageManager) {
        // The manager's StoreCourse must already be set, as requestPackage does, or building the
        // key fails.
        mPackageManagersMap.put(packageManager.getStoreCourse().getId(),
                packageManager);
    }

    public void removePackageManager(StoreCourse storeCourse) {
        mPackageManagersMap.remove(storeCourse.getId());
    }

    public boolean hasPackageManager(StoreCourse storeCourse) {
        return mPackageManagersMap.containsKey(storeCourse.getId());
    }

    public PackageManager getPackageManager(StoreCourse storeCourse) {
        return mPackageManagersMap.get(storeCourse.getId());
    }

    /**
     * Returns a new list, so callers can iterate while the map changes.
     */
    public ArrayList<PackageManager> getPackageManagers() {
        Collection<PackageManager> collection = mPackageManagersMap.values();
        return new ArrayList<PackageManager>(collection);
    }
}
