package com.ellanix.tng.base.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ellanix.tng.base.R;

import timber.log.Timber;

/**
 * Util class for <code>Fragment</code> operations, the Navigation breadcrumb back and forward,
 * as well as the transition animations.
 * <recommendation>
 * Use this FragmentUtils to add or replace a fragment to a container.
 * Use popFragmentInclusiveImmediate to handle the breadcrumb back navigation
 * </recommendation>
 */
public class FragmentUtils {
    private static final String TAG = "FragmentUtils";

    // transition flags: 1 right, 2 left, 3 up, 4 down, anything else left
    private static int getEnterAnimation(int transition_flag) {
        // Any flag other than 1 to 4, including 0, falls back to this default.
        int anim = R.anim.enter_from_left;
        switch (transition_flag) {
            case 1:
                anim = R.anim.enter_from_right;
                break;
            case 2:
                anim = R.anim.enter_from_left;
                break;
            case 3:
                anim = R.anim.enter_from_up;
                break;
            case 4:
                // This is the last case and has no break, so a case added below it would fall
                // through.
                anim = R.anim.enter_from_down;
        }
        return anim;
    }

    private static int getExitAnimation(int transition_flag) {
        int anim = R.anim.exit_to_left;
        switch (transition_flag) {
            case 1:
                anim = R.anim.exit_to_right;
                break;
            case 2:
                anim = R.anim.exit_to_left;
                break;
            case 3:
                anim = R.anim.exit_to_up;
                break;
            case 4:
                anim = R.anim.exit_to_down;
        }
        return anim;
    }

    /**
     * Arguments are enter, exit, popEnter, popExit. Example: flags (0, 3) give fade_in,
     * exit_to_up, enter_from_left (default for 0), exit_to_up. Flags (2, 0) give enter_from_left
     * with the default exit_to_left.
     */
    private static FragmentTransaction applyTransitionAnimations(FragmentTransaction ft, int transit_flag, int transit_flag_back) {
        if (transit_flag != 0 || transit_flag_back != 0) {
            int exitAnim = getExitAnimation(transit_flag_back);
            if (transit_flag == 0) {
                ft.setCustomAnimations(R.anim.fade_in, exitAnim, getEnterAnimation(transit_flag), exitAnim);
            } else {
                ft.setCustomAnimations(getEnterAnimation(transit_flag), exitAnim, getEnterAnimation(transit_flag), exitAnim);
            }
        }
        return ft;
    }

    /**
     * transit_flag selects the enter animation and transit_flag_back the exit animation;
     * when both are 0 no custom animation is set.
     */
    public static void removeFragment(FragmentManager fm, Fragment fragment, int transit_flag, int transit_flag_back) {
        Timber.d("removeFragment: %s", fragment.getClass().getName());
        FragmentTransaction ft = fm.beginTransaction();
        applyTransitionAnimations(ft, transit_flag, transit_flag_back);// transit_flag & transit_flag_back for animation definition
        ft.remove(fragment);
        // commit() is asynchronous: the removal runs on a later main-thread pass. It throws if
        // called after the host's state is saved.
        ft.commit();
    }

    public static void addFragment(FragmentManager fm, Fragment fragment, int containerViewId, boolean addToBackStack, int transit_flag, int transit_flag_back) {
        Timber.d("add fragment: %s", fragment.getClass().getName());
        FragmentTransaction ft = fm.beginTransaction();
        applyTransitionAnimations(ft, transit_flag, transit_flag_back);
        // Tag and back stack name are both the class name, so popping by class name reaches the
        // most recent entry of that class.
        ft.add(containerViewId, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.commit();
    }


    public static void replaceFragment(FragmentManager fm, Fragment fragment, int containerViewId, boolean addToBackStack, int transit_flag, int transit_flag_back) {
        FragmentTransaction ft = fm.beginTransaction();
        applyTransitionAnimations(ft, transit_flag, transit_flag_back);
        ft.replace(containerViewId, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.commit();
    }

    /**
     * go back to certain fragment page retrieved from back stack.
     *
     * @param fm
     * @param pageIddex
     */
    public static void backToFragmentPage(FragmentManager fm, int pageIddex) {
        // Example: with 5 entries, pageIddex 3 pops back to index 2 and keeps indexes 0 to 2.
        // pageIddex 0 and 1 both target index 0. Nothing happens when the count is not above
        // pageIddex.
        if (fm.getBackStackEntryCount() > pageIddex) {
            fm.popBackStack(fm.getBackStackEntryAt(Math.max(pageIddex - 1, 0)).getId(), 0);
        }
    }

    public static boolean popAllStack(FragmentManager fm) {
        // A null name with the inclusive flag pops every entry. Returns false when the stack was
        // already empty.
        return fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static boolean popAllStackExceptFirst(FragmentManager fm) {
        Timber.d("popAllStackExceptFirst backStackEntryCount: %s", fm.getBackStackEntryCount());
        if (fm.getBackStackEntryCount() > 1) {
            // Popping inclusively from index 1 leaves only entry 0, so 4 entries become 1.
            return fm.popBackStackImmediate(fm.getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            return false;
        }
    }

    /**
     * Pop operation on BackStack, if fragmentName is found on BackStack, then it will perform POP_BACK_STACK_INCLUSIVE
     *
     * @param fm
     * @param fragmentName The name provided in the FragmentManager#addToBackStack (FragmentTransaction, fragmentName)
     * @return
     */
    public static boolean popFragmentInclusiveImmediate(FragmentManager fm, String fragmentName) {
        return fm.popBackStackImmediate(fragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static boolean popFragmentExclusiveImmediate(FragmentManager fm, String fragmentName) {
        Timber.d("popFragmentExclusive: name: %s", fragmentName);
        // Flag 0 pops down to the named entry and keeps it on top. Returns false when the name is
        // not found.
        return fm.popBackStackImmediate(fragmentName, 0);
    }

    /**
     * Use this to handle the breadcrumb back navigation
     *
     * @param fm
     * @return
     */
    public static boolean popTopImmediate(FragmentManager fm) {
        boolean result = false;
        int stackCount = fm.getBackStackEntryCount();
        if (stackCount >= 1) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(stackCount - 1);
            int id = entry.getId();
            String name = entry.getName();
            Timber.d("Removing backstack id: %s name: %s", id, name);
            // Pops only the top entry, by id, and synchronously, so callers see the updated stack
            // at once.
            result = fm.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            Timber.d("no back stack available");
        }
        return result;
    }

    public static void popAndAdd(FragmentManager fm, Fragment fragment, int containerViewId, boolean addToBackStack, int transit_flag, int transit_flag_back) {
        Timber.d("popAndAdd");
        // The pop finishes before the add is committed. With an empty stack, only the add happens.
        popTopImmediate(fm);
        addFragment(fm, fragment, containerViewId, addToBackStack, transit_flag, transit_flag_back);
    }

}
