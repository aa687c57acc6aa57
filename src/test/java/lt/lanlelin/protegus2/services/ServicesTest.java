package lt.lanlelin.protegus2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alarmserver.AlarmServer;
import lt.lanlelin.protegus2.Host;
import lt.lanlelin.protegus2.serialized_objects.AreaList;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private AlarmServer server;
    private List<Intent> areaReplies;
    private List<Intent> outputReplies;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer("stubs/state.json");
        areaReplies = Host.listen("lt.lanlelin.protegus2.area.widget");
        outputReplies = Host.listen("lt.lanlelin.protegus2.output.widget");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent bypass(int systemId, String pin, String... zones) {
        return new Intent().putExtra("systemIdExtra", systemId).putExtra("targetIdExtra", 11)
                .putExtra("areaPinExtra", pin).putExtra("operationStepExtra", "bypass")
                .putStringArrayListExtra("zones_to_bypass", new ArrayList<>(Arrays.asList(zones)));
    }

    /**
     * Asserts that exactly one broadcast arrived since the last read and removes it, so the next
     * step in the same test starts from an empty list, and a missing or duplicate reply fails at
     * that step.
     */
    private Intent last(List<Intent> replies) {
        assertEquals(1, replies.size());
        return replies.remove(0);
    }

    @Test
    public void bypassZonesIsTakenWithTheRightPin() throws Exception {
        // PIN 1234 and zones 1 and 2 are what the tests expect for area 11 of system 1 in the
        // state file.
        Host.startService(BypassZones.class, bypass(1, "1234", "1", "2"));
        Intent reply = last(areaReplies);
        assertEquals("bypass", reply.getStringExtra("operationStepExtra"));
        assertFalse(reply.hasExtra("errorExtra"));
    }

    @Test
    public void bypassZonesErrors() throws Exception {
        Host.startService(BypassZones.class, bypass(1, "9999", "1"));
        assertEquals("Wrong PIN", last(areaReplies).getStringExtra("errorExtra"));
        Host.startService(BypassZones.class, bypass(1, "1234", "7"));
        assertEquals("Unknown zone 7", last(areaReplies).getStringExtra("errorExtra"));
        Host.startService(BypassZones.class, bypass(5, "1234", "1"));
        assertEquals("404", last(areaReplies).getStringExtra("requestErrorExtra"));
        // With the server down, the service still replies, setting the connection error flag and
        // keeping the operation step.
        server.stop();
        Host.startService(BypassZones.class, bypass(1, "1234", "1"));
        Intent reply = last(areaReplies);
        assertTrue(reply.getBooleanExtra("connectionErrorExtra", false));
        assertEquals("bypass", reply.getStringExtra("operationStepExtra"));
    }

    @Test
    public void getAreaListBroadcastsTheAreas() throws Exception {
        List<Intent> replies = Host.listen("lt.lanlelin.protegus2.areaListResult");
        Host.startService(GetAreaList.class, new Intent());
        @SuppressWarnings("unchecked")
        List<AreaList.Area> areas = (List<AreaList.Area>) last(replies).getSerializableExtra("list");
        assertEquals(2, areas.size());
        assertEquals(12, areas.get(1).id);
        assertEquals("Garage", areas.get(1).name);
    }

    @Test
    public void getAreaListErrors() throws Exception {
        List<Intent> replies = Host.listen("lt.lanlelin.protegus2.areaListResult");
        File loggedOut = File.createTempFile("state", ".json");
        Files.writeString(loggedOut.toPath(), "{\"logged_in\": false, \"systems\": []}");
        AlarmServer other = Host.startServer(loggedOut.getPath());
        Host.startService(GetAreaList.class, new Intent());
        Intent reply = last(replies);
        assertFalse(reply.hasExtra("list"));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(reply.getBooleanExtra("error_not_logged_inExtra", true));
        other.stop();
        // Neither an HTTP error nor a dead server gets a reply.
        Host.pointAt("http://127.0.0.1:" + server.getPort() + "/none/");
        Host.startService(GetAreaList.class, new Intent());
        Host.startService(GetAreaList.class, new Intent());
        assertTrue(replies.isEmpty());
    }

    private static Intent target(int id) {
        return new Intent().putExtra("targetIdExtra", id).putExtra("androidWidgetidExtra", 8)
                .putExtra("operationStepExtra", "status");
    }

    @Test
    public void getAreaStatusBroadcastsTheServersStatus() throws Exception {
        Host.startService(GetAreaStatus.class, target(11));
        Intent reply = last(areaReplies);
        assertEquals("2", reply.getStringExtra("widgetIconIdExtra"));
        assertEquals(1, reply.getIntExtra("systemIdExtra", 0));
        assertEquals(11, reply.getIntExtra("targetIdExtra", 0));
        assertEquals(8, reply.getIntExtra("androidWidgetidExtra", 0));
        assertTrue(reply.getBooleanExtra("askForPinExtra", false));
        assertTrue(reply.getBooleanExtra("areaIsBoundToPgmExtra", false));
        assertFalse(reply.getBooleanExtra("pgmIsEnabledExtra", true));
        assertFalse(reply.getBooleanExtra("areaIdAlarmedExtra", true));
        assertTrue(reply.getBooleanExtra("useAwayExtra", false));
    }

    @Test
    public void getAreaStatusErrors() throws Exception {
        Host.startService(GetAreaStatus.class, target(99));
        Intent reply = last(areaReplies);
        assertEquals("Unknown area", reply.getStringExtra("errorExtra"));
        // An unknown area is a JSON failure with logged_in true, so the reply still carries the
        // not-logged-in extra.
        assertTrue(reply.hasExtra("error_not_logged_inExtra"));
        Host.pointAt("http://127.0.0.1:" + server.getPort() + "/none/");
        Host.startService(GetAreaStatus.class, target(11));
        assertEquals("404", last(areaReplies).getStringExtra("requestErrorExtra"));
        server.stop();
        Host.startService(GetAreaStatus.class, target(11));
        assertTrue(last(areaReplies).getBooleanExtra("connectionErrorExtra", false));
    }

    @Test
    public void getOutputStatusBroadcastsThePgm() throws Exception {
        Host.startService(GetOutputStatus.class, target(22));
        Intent reply = last(outputReplies);
        assertEquals("pgmSwitch", reply.getStringExtra("subAction"));
        assertTrue(reply.getBooleanExtra("pgmStateExtra", false));
        assertTrue(reply.getBooleanExtra("enabled", false));
        assertEquals("4", reply.getStringExtra("widgetIconIdExtra"));
        assertEquals(22, reply.getIntExtra("targetIdExtra", 0));
        assertEquals(1, reply.getIntExtra("systemIdExtra", 0));
    }

    @Test
    public void getOutputStatusErrors() throws Exception {
        Host.startService(GetOutputStatus.class, target(99));
        assertEquals("Unknown pgm", last(outputReplies).getStringExtra("errorExtra"));
        Host.pointAt("http://127.0.0.1:" + server.getPort() + "/none/");
        Host.startService(GetOutputStatus.class, target(22));
        assertEquals("404", last(outputReplies).getStringExtra("requestErrorExtra"));
        server.stop();
        Host.startService(GetOutputStatus.class, target(22));
        assertTrue(last(outputReplies).getBooleanExtra("connectionErrorExtra", false));
    }

    private static Intent set(int systemId, int pgmId) {
        return new Intent("set").putExtra("systemIdExtra", systemId).putExtra("targetIdExtra", pgmId);
    }

    @Test
    public void setOutputStatusSwitchesThePgm() throws Exception {
        Host.startService(SetOutputStatus.class, set(1, 21));
        Intent reply = last(outputReplies);
        assertEquals("pgmSwitch", reply.getStringExtra("subAction"));
        assertEquals(21, reply.getIntExtra("targetIdExtra", 0));
        assertTrue(reply.getBooleanExtra("pgmStateExtra", false));
        // Reading the pgm back shows that the switch changed the server's state, not only the
        // reply.
        Host.startService(GetOutputStatus.class, target(21));
        assertTrue(last(outputReplies).getBooleanExtra("pgmStateExtra", false));
    }
}
