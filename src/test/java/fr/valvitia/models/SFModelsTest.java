/*
 * Robolectric unit tests of the models and preferences the screens rely on. They cover SFMyUser
 * saved field by field and then cleared, SFAppPreferences storing null, SFEvenement deriving its
 * started and ended state from start_at, and SFMessage reading its author. They use only the
 * application context, with no server.
 */
package fr.valvitia.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import fr.valvitia.utils.SFAppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SFModelsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedUserReadsBackAndClearUserLogsOut() {
        // Before anything is saved, there is no user at all.
        assertNull(SFMyUser.getUser(context));
        SFMyUser.saveIdUser(42, context);
        SFMyUser.saveFirstname("Jean", context);
        SFMyUser.saveCaptain(true, context);
        SFMyUser.saveTeamId(7, context);
        SFMyUser user = SFMyUser.getUser(context);
        assertEquals(42, user.getIdUser());
        assertEquals("Jean", user.getFirstname());
        assertTrue(user.isCaptain());
        assertEquals(7, user.getTeamId());
        // numbers never saved read -1
        assertEquals(-1, user.getNiveau());
        assertEquals(-1, user.getTeamState());

        // clearUser keeps a user with id 0 and resets the team
        SFMyUser.clearUser(context);
        SFMyUser cleared = SFMyUser.getUser(context);
        assertEquals(0, cleared.getIdUser());
        assertFalse(cleared.isCaptain());
        assertEquals(-1, cleared.getTeamId());
    }

    @Test
    public void valueSavedAsNullReadsNull() {
        SFAppPreferences prefs = new SFAppPreferences(context);
        prefs.saveVariable("access_token", "abc");
        // Saving null over "abc" must read back as null, not the earlier string.
        prefs.saveVariable("access_token", null);
        assertNull(prefs.getVariable("access_token"));
    }

    @Test
    public void eventStateFollowsStartAt() throws Exception {
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Half an hour ago, but never before today's midnight, so the event stays on today's date:
        // at 00:10 it takes midnight rather than 23:40 the day before.
        long inProgress = Math.max(now - 30 * 60000L, midnight.getTimeInMillis());

        // Two days ahead is neither started nor ended; two days back is both.
        SFEvenement future = event(now + 2 * 86400000L);
        assertFalse(future.isStart());
        assertFalse(future.isEnd());

        SFEvenement running = event(inProgress);
        assertTrue(running.isStart());
        assertFalse(running.isEnd());

        SFEvenement ended = event(now - 2 * 86400000L);
        assertTrue(ended.isStart());
        assertTrue(ended.isEnd());
    }

    private SFEvenement event(long time) throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", 1);
        json.put("type", 1);
        // Formatted in the default time zone, the same one the midnight bound above uses.
        json.put("start_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        return new SFEvenement(json);
    }

    @Test
    public void eventWithoutAStartDateInThatFormatStillParses() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", 3);
        json.put("city", "Lyon");
        // A missing start_at does not stop the other fields from being read.
        assertEquals("Lyon", new SFEvenement(json).getVille());
        // A value with a T and no seconds is outside that format, and the event then counts as
        // neither started nor ended.
        json.put("start_at", "2040-06-14T18:30");
        SFEvenement event = new SFEvenement(json);
        assertEquals(3, event.getIdEvenement());
        assertFalse(event.isStart());
        assertFalse(event.isEnd());
    }

    @Test
    public void messageKeepsItsAuthorsId() throws Exception {
        JSONObject json = new JSONObject("{\"id\":9,\"message\":\"Salut\",\"author\":{\"id\":42,\"firstname\":\"Jean\"}}");
        SFMessage message = new SFMessage(json);
        // The user id comes from the nested author object, not the message's own id 9.
        assertEquals(42, message.getIdUser());
        assertEquals("Jean", message.getFirstname());
    }
}
