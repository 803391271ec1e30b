/*
 * Drives a SimbaPlayer window against the real LibVLC. Each test builds a fresh window, opens the
 * sample, then polls with Fx.waitFor until the engine or the controls reach a state, and only then
 * asserts. Every step that touches a control or the engine goes through Fx.call, so it runs on the
 * JavaFX thread, the same thread as SimbaPlayer's timeline ticks. Two private fields of Vlc are
 * read by reflection, so that some checks ask libvlc itself rather than the controls.
 */
package simba.player;

import com.sun.jna.Pointer;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SimbaPlayer's jobs against the real LibVLC, on the committed sample: four seconds of
 * 160 × 120 colour bars, two audio tracks and one subtitle track.
 */
final class PlayerTest {

    private static String sample;
    private SimbaPlayer player;
    private Stage stage;

    @TempDir
    Path dir;

    @BeforeAll
    static void findSample() throws Exception {
        // The sample is passed on as a plain path. open() turns any location without "://" into an
        // absolute file URI.
        sample = Paths.get(PlayerTest.class.getResource("/sample.mkv").toURI()).toString();
    }

    /** Each test gets a player of its own, so no picture or track is left from another. */
    @BeforeEach
    void show() throws Exception {
        // show() builds a Stage and starts the Timeline, so it has to run on the FX thread. The
        // stage is kept in a field so that close() can reach it.
        player = Fx.call(() -> {
            stage = new Stage();
            SimbaPlayer p = new SimbaPlayer();
            p.show(stage, null);
            return p;
        });
    }

    @AfterEach
    void close() throws Exception {
        // stop() releases LibVLC before the window goes. Fx keeps the toolkit running for the next
        // test.
        Fx.call(() -> {
            player.stop();
            stage.close();
            return null;
        });
    }

    private void open(double startSeconds) throws Exception {
        Fx.call(() -> {
            player.open(sample, startSeconds);
            return null;
        });
    }

    @Test
    void paintsTheMediaFromTheStartOffset() throws Exception {
        // The wait needs both a painted frame and a time above zero. Then 1.5 s, half a second
        // under the requested start, shows the start offset was used.
        open(2);
        Fx.waitFor("a frame and a time", () -> player.video.getImage() != null && player.vlc.time() > 0);
        Fx.call(() -> {
            assertTrue(player.vlc.time() >= 1.5, "played from " + player.vlc.time());
            // LibVLC asks for whole 16-line blocks: the 120 lines come in a frame of 128.
            assertEquals(160, player.video.getImage().getWidth());
            assertEquals(128, player.video.getImage().getHeight());
            // The last of the colour bars is blue: BGRA read in another order would not give it.
            Color bar = player.video.getImage().getPixelReader().getColor(150, 30);
            assertTrue(bar.getBlue() > 0.6 && bar.getRed() < 0.2 && bar.getOpacity() == 1, bar.toString());
            assertEquals("", player.status.getText());
            return null;
        });
    }

    @Test
    void pauseSeekVolumeAndSpeedActOnThePlayingMedia() throws Exception {
        open(0);
        Fx.waitFor("playback", () -> player.vlc.isPlaying());
        Fx.call(() -> {
            // The play button pauses here, because it passes isPlaying(), which is true, to
            // setPaused.
            player.play.fire();
            return null;
        });
        Fx.waitFor("the pause", () -> player.vlc.state() == Vlc.STATE_PAUSED);
        Fx.call(() -> {
            // Set from outside tick(), where updating is false, so the position listener seeks
            // with vlc.setTime(3).
            player.position.setValue(3);
            return null;
        });
        Fx.waitFor("the seek", () -> player.vlc.time() >= 2.9);
        Fx.call(() -> {
            // The media is paused now, so the same button resumes it. The volume and speed
            // listeners forward 0.5 and 2.0 to LibVLC.
            player.play.fire();
            player.volume.setValue(0.5);
            player.speed.setValue(2.0);
            return null;
        });
        Fx.waitFor("playback again", () -> player.vlc.isPlaying());
        // A second media plays at the volume and speed that the controls show.
        open(0);
        Fx.call(() -> {
            // Vlc's own native binding and player handle, so the values below are what libvlc
            // reports. A volume of 0.5 reads back as 50, and the rate of 2.0 comes from open()
            // reapplying the speed choice.
            Vlc.Lib lib = (Vlc.Lib) field("lib");
            Pointer handle = (Pointer) field("player");
            assertEquals(50, lib.libvlc_audio_get_volume(handle));
            assertEquals(2.0f, lib.libvlc_media_player_get_rate(handle));
            return null;
        });
    }

    private Object field(String name) throws Exception {
        Field field = Vlc.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player.vlc);
    }

    @Test
    void tracksAreListedAndSwitched() throws Exception {
        open(0);
        Fx.waitFor("two audio tracks and a subtitle track",
                () -> player.audio.getItems().size() == 2 && player.subtitles.getItems().size() == 1);
        // Picks whichever audio track is not selected: item 1 if item 0 is current, otherwise item
        // 0.
        Vlc.Track other = Fx.call(() -> player.audio.getItems().get(player.audio.getValue() == player.audio.getItems().get(0) ? 1 : 0));
        Vlc.Track subtitle = Fx.call(() -> player.subtitles.getItems().get(0));
        Fx.call(() -> {
            // Set with updating false, so the listeners call setAudioTrack and setSubtitleTrack.
            player.audio.setValue(other);
            player.subtitles.setValue(subtitle);
            return null;
        });
        Fx.waitFor("the switch", () -> player.vlc.audioTrack() == other.id && player.vlc.subtitleTrack() == subtitle.id);
    }

    @Test
    void subtitleFilesShowInTheOverlayOrGoToLibVlc() throws Exception {
        // The cues run from 0 to 1.5 s and from 3.5 to 4 s. The seek to 0.5 lands in the first
        // cue, and the seek to 2.5 lands in the gap between them.
        Path srt = Files.writeString(dir.resolve("a.srt"),
                "1\n00:00:00,000 --> 00:00:01,500\nسلام دنیا\n\n2\n00:00:03,500 --> 00:00:04,000\nبدرود\n");
        Path ass = Files.writeString(dir.resolve("a.ass"), "[Script Info]\nScriptType: v4.00+\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Text\nDialogue: 0,0:00:00.00,0:00:04.00,Default,,سلام\n",
                StandardCharsets.UTF_8);
        open(0);
        Fx.waitFor("playback", () -> player.vlc.isPlaying());
        Fx.call(() -> {
            // Pausing keeps the time near each seek target long enough for a tick to update the
            // overlay.
            player.play.fire();
            player.loadSubtitles(srt.toFile());
            player.position.setValue(0.5);
            return null;
        });
        Fx.waitFor("the first cue", () -> player.overlay.getText().equals("سلام دنیا"));
        Fx.call(() -> {
            player.position.setValue(2.5);
            return null;
        });
        // time > 2 proves the seek landed, since an empty overlay alone would also match before
        // any tick.
        Fx.waitFor("the gap", () -> player.vlc.time() > 2 && player.overlay.getText().isEmpty());
        // The cues belonged to the media before: once the new one plays past 0.3 s, no cue is shown.
        open(0);
        // Between 0.3 and 1.4 s, a cue left over from the old media would still show its text.
        Fx.waitFor("the new media at the first cue's time", () -> player.position.getValue() > 0.3
                && player.position.getValue() < 1.4);
        assertEquals("", Fx.call(() -> player.overlay.getText()));
        Fx.call(() -> {
            player.loadSubtitles(ass.toFile());
            return null;
        });
        // The sample brings one subtitle track, so a second track means LibVLC accepted the .ass
        // file.
        Fx.waitFor("the .ass file as a LibVLC track", () -> player.vlc.subtitleTracks().size() == 2);
        assertEquals("", Fx.call(() -> player.status.getText()));
    }
}
