package com.calvizo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import live.videosdk.rtc.android.Meeting;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.VideoSDK;
import live.videosdk.rtc.android.lib.MeetingState;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Application app;
    private AudioManager audio;
    private Activity match;
    private LudoVoice voice;
    private int changes;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
    }

    /**
     * Opens the match screen and starts its voice as that screen does, with the microphone
     * preference given. Only the microphone permission is granted unless the test says otherwise.
     */
    private LudoVoice startVoice(String matchId, boolean mic, boolean micAllowed) {
        if (micAllowed) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LudoAudioPrefs.setMicOn(app, mic);
        match = Robolectric.buildActivity(LudoMatchActivity.class,
                new Intent(app, LudoMatchActivity.class).putExtra("ludo_match_id", matchId)).setup().get();
        voice = new LudoVoice(match, matchId);
        voice.addListener(() -> changes++);
        voice.start();
        return voice;
    }

    /**
     * Every test leaves its meeting, so the SDK's static state holds no live room for the next one;
     * the match screen's shared Ludo socket, signed in as this test's user, is closed as well.
     */
    @After
    public void leave() {
        if (voice != null) voice.stop();
        LudoSocket.shared().close();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * LudoVoice keeps its meeting to itself; the local participant's streams are reachable only
     * through this meeting.
     */
    private static Meeting meetingOf(LudoVoice v) throws Exception {
        Field f = LudoVoice.class.getDeclaredField("meeting");
        f.setAccessible(true);
        return (Meeting) f.get(v);
    }

    private static boolean sendsAudio(Meeting m) {
        for (Stream s : m.getLocalParticipant().getStreams().values()) if ("audio".equals(s.getKind())) return true;
        return false;
    }

    private static Set<String> sdkDevices() {
        Set<String> ids = new TreeSet<>();
        for (live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo d : VideoSDK.getAudioDevices()) ids.add(d.getDeviceId());
        return ids;
    }

    private static AudioDeviceInfo wiredHeadset() {
        return AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    }

    @Test
    public void sdkIsInitializedByAppStart() {
        // Static state outlives a test, so a routing manager alone could be an earlier app's. The one
        // initialize builds reads this application's AudioManager: a headset plugged in here shows up
        // only if this app's onCreate initialized the SDK.
        shadowOf(audio).addOutputDevice(wiredHeadset(), false);
        assertEquals(Set.of("EARPIECE", "SPEAKER_PHONE", "WIRED_HEADSET"), sdkDevices());
    }

    @Test
    public void joinsTheMatchMeetingWithTheServersToken() throws Exception {
        JSONObject me = TestApp.signIn("Voice Joiner");
        LudoVoice v = startVoice("m-join", true, true);
        assertEquals("CONNECTING VOICE...", v.statusText());
        TestApp.await(v::isJoined);

        Meeting m = meetingOf(v);
        assertEquals("ludo-m-join", m.getMeetingId());
        assertTrue(VideoSDK.getToken().matches("[0-9a-f]{32}"));
        assertEquals(me.getString("id"), m.getLocalParticipant().getId());
        assertEquals(MeetingState.CONNECTED, m.getMeetingState());
        assertTrue(sendsAudio(m));
        assertEquals("VOICE LIVE  ·  MIC ON", v.statusText());
        assertTrue(VoiceSession.active());
        assertTrue(changes > 0);
    }

    @Test
    public void micOnAndOffAddAndRemoveTheLocalStream() throws Exception {
        TestApp.signIn("Voice Mic");
        LudoVoice v = startVoice("m-mic", false, true);
        TestApp.await(v::isJoined);
        Meeting m = meetingOf(v);
        assertEquals("RECV_ONLY", m.getLocalParticipant().getMode());
        assertFalse(sendsAudio(m));

        // As the settings sheet's MIC button does: a listen-only meeting first switches its mode,
        // and the microphone opens 600 ms later.
        v.setMic(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("SEND_AND_RECV", m.getLocalParticipant().getMode());
        assertTrue(sendsAudio(m));
        assertEquals("VOICE LIVE  ·  MIC ON", v.statusText());

        v.setMic(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sendsAudio(m));
        assertEquals("VOICE LIVE  ·  MIC OFF", v.statusText());
    }

    @Test
    public void audioDevicesAreListedAndTheRouteSelectsOne() throws Exception {
        TestApp.signIn("Voice Route");
        LudoVoice v = startVoice("m-route", true, true);
        TestApp.await(v::isJoined);
        assertEquals(Set.of("EARPIECE", "SPEAKER_PHONE"), sdkDevices());
        // The loudspeaker is the default preference.
        assertEquals("Loudspeaker", v.routeLabel());
        assertEquals("SPEAKER_PHONE", VideoSDK.getSelectedAudioDevice().getDeviceId());
        assertTrue(audio.isSpeakerphoneOn());

        // As the settings sheet's SPEAKER button does.
        v.setSpeaker(false);
        assertEquals("Earpiece", v.routeLabel());
        assertEquals("EARPIECE", VideoSDK.getSelectedAudioDevice().getDeviceId());
        assertFalse(audio.isSpeakerphoneOn());

        // A headset plugged in during the match takes the route from the phone's own outputs.
        shadowOf(audio).addOutputDevice(wiredHeadset(), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wired headset", v.routeLabel());
        assertEquals("WIRED_HEADSET", VideoSDK.getSelectedAudioDevice().getDeviceId());
    }

    @Test
    public void leavingLeavesTheMeeting() throws Exception {
        TestApp.signIn("Voice Leaver");
        LudoVoice v = startVoice("m-leave", true, true);
        TestApp.await(v::isJoined);
        Meeting m = meetingOf(v);

        v.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MeetingState.DISCONNECTED, m.getMeetingState());
        assertFalse(sendsAudio(m));
        assertFalse(VoiceSession.active());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("VOICE IDLE", v.statusText());
    }

    @Test
    public void refusedVoiceTokenShowsVoiceUnavailableAndTheMatchGoesOn() throws Exception {
        TestApp.signIn("Voice Refused");
        TestServer.post("/test/refuse-voice", new JSONObject().put("matchId", "m-refused"));
        LudoVoice v = startVoice("m-refused", true, true);
        TestApp.await(v::isFailed);
        assertEquals("VOICE UNAVAILABLE", v.statusText());
        assertNull(meetingOf(v));
        assertFalse(match.isFinishing());

        // Nothing is stuck: the next attempt gets a token and joins.
        v.retry();
        TestApp.await(v::isJoined);
        assertEquals("ludo-m-refused", meetingOf(v).getMeetingId());
    }

    @Test
    public void deniedMicrophoneJoinsListenOnly() throws Exception {
        TestApp.signIn("Voice Denied");
        LudoVoice v = startVoice("m-denied", true, false);
        assertEquals("ALLOW MICROPHONE...", v.statusText());

        // What the match screen passes on from its permission result.
        v.onMicPermission(false);
        TestApp.await(v::isJoined);
        assertFalse(sendsAudio(meetingOf(v)));
        assertEquals("RECV_ONLY", meetingOf(v).getLocalParticipant().getMode());
        assertEquals("VOICE LIVE  ·  MIC OFF", v.statusText());
        assertFalse(LudoAudioPrefs.micOn(app));
    }
}
