/*
 * Turns a color resource id into a packed color int through the main activity.
 */
package fr.valvitia.fragments.equipes;

import fr.valvitia.activities.SFMainActivity;

final class SFColorHelper {
    static int getColor(SFMainActivity activity, int colorRes) {
        return activity.getColor(colorRes);
    }
}
