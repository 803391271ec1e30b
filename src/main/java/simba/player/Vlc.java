package simba.player;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A minimal LibVLC binding used as SimbaPlayer's playback engine.
 *
 * <p>Video is delivered through LibVLC's <em>video callbacks</em> — it calls
 * {@link #lockFrame}, decodes straight into a pixel buffer, then calls
 * {@link #displayFrame} — and the frame listener is notified on the FX thread.
 * Those callbacks fire on LibVLC's own threads, so they touch no JavaFX object
 * directly.</p>
 */
public final class Vlc {

    /** libvlc_media_player_get_state() values. */
    public static final int STATE_NOTHING = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ENDED = 6;
    public static final int STATE_ERROR = 7;

    /** A selectable audio or subtitle track. */
    public static final class Track {
        public final int id;
        public final String name;

        Track(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** JNA mapping of the libvlc.h entry points used by this player. */
    public interface Lib extends Library {
        Pointer libvlc_new(int argc, Pointer argv);

        void libvlc_release(Pointer instance);

        Pointer libvlc_media_new_location(Pointer instance, String mrl);

        void libvlc_media_add_option(Pointer media, String option);

        void libvlc_media_release(Pointer media);

        Pointer libvlc_media_player_new_from_media(Pointer media);

        void libvlc_media_player_release(Pointer player);

        int libvlc_media_player_play(Pointer player);

        void libvlc_media_player_stop(Pointer player);

        void libvlc_media_player_set_pause(Pointer player, int doPause);

        int libvlc_media_player_is_playing(Pointer player);

        long libvlc_media_player_get_time(Pointer player);

        void libvlc_media_player_set_time(Pointer player, long time);

        long libvlc_media_player_get_length(Pointer player);

        int libvlc_media_player_get_state(Pointer player);

        int libvlc_media_player_set_rate(Pointer player, float rate);

        float libvlc_media_player_get_rate(Pointer player);

        int libvlc_audio_set_volume(Pointer player, int volume);

        int libvlc_audio_get_volume(Pointer player);

        int libvlc_audio_get_track(Pointer player);

        int libvlc_audio_set_track(Pointer player, int track);

        Pointer libvlc_audio_get_track_description(Pointer player);

        int libvlc_video_get_spu(Pointer player);

        int libvlc_video_set_spu(Pointer player, int track);

        Pointer libvlc_video_get_spu_description(Pointer player);

        int libvlc_video_set_subtitle_file(Pointer player, String filename);

        void libvlc_track_description_list_release(Pointer head);

        void libvlc_video_set_callbacks(Pointer player, LockCb lock, UnlockCb unlock,
                DisplayCb display, Pointer opaque);

        void libvlc_video_set_format_callbacks(Pointer player, FormatCb setup, CleanupCb cleanup);
    }

    /** void* (*)(void *opaque, void **planes) */
    public interface LockCb extends Callback {
        Pointer invoke(Pointer opaque, Pointer planes);
    }

    /** void (*)(void *opaque, void *picture, void *const *planes) */
    public interface UnlockCb extends Callback {
        void invoke(Pointer opaque, Pointer picture, Pointer planes);
    }

    /** void (*)(void *opaque, void *picture) */
    public interface DisplayCb extends Callback {
        void invoke(Pointer opaque, Pointer picture);
    }

    /** unsigned (*)(void **opaque, char *chroma, unsigned *width, unsigned *height,
     *  unsigned *pitches, unsigned *lines) */
    public interface FormatCb extends Callback {
        int invoke(Pointer opaque, Pointer chroma, Pointer width, Pointer height,
                Pointer pitches, Pointer lines);
    }

    /** void (*)(void *opaque) */
    public interface CleanupCb extends Callback {
        void invoke(Pointer opaque);
    }

    /** libvlc_track_description_t — id, then a C string name, then the next node. */
    public static class TrackDescription extends Structure {
        public int i_id;
        public Pointer psz_name;
        public Pointer p_next;

        public TrackDescription(Pointer p) {
            super(p);
            // Fields are read from native memory at once, so the node must still be valid when
            // this runs.
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            // The order must match the C struct layout, because JNA maps fields by position.
            return Arrays.asList("i_id", "psz_name", "p_next");
        }
    }

    /** Used on Windows to add the VLC directory to the DLL search path. */
    private interface Kernel32 extends Library {
        boolean SetDllDirectoryW(WString lpPathName);
    }

    private final Lib lib;

    /** The LibVLC instance. */
    private final Pointer instance;

    private Pointer player;

    /** {@link #release} was called. */
    private volatile boolean released;

    // ---- video callbacks --------------------------------------------------

    /**
     * The callbacks are held in fields so they stay reachable as long as this object. JNA cannot
     * invoke a callback object once it has been collected.
     */
    private final LockCb lockCb = this::lockFrame;
    private final UnlockCb unlockCb = this::unlockFrame;
    private final DisplayCb displayCb = this::displayFrame;
    private final FormatCb formatCb = this::formatFrame;
    private final CleanupCb cleanupCb = (opaque) -> { };

    /**
     * Two frame buffers used as a front/back pair. LibVLC decodes into one while
     * the other is painted — a single buffer would let the decoder overwrite
     * pixels an FX frame is still copying, which tears the picture.
     */
    private final Memory[] buffers = new Memory[2];

    /** The buffer most recently completed by {@link #displayFrame}. */
    private volatile Memory frontBuffer;

    /** The buffer handed to {@link #lockFrame} for the next decode. */
    private volatile Memory backBuffer;

    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int framePitch;

    /** Index of the buffer currently being decoded into (0 or 1). */
    private volatile int writeIndex;

    /** Set while a render on the FX thread is already queued. */
    private final AtomicBoolean paintScheduled = new AtomicBoolean(false);

    private volatile Runnable frameListener;

    /**
     * @param vlcDir  directory holding the libvlc library, or null/empty to use the default search path
     * @param options LibVLC command-line options
     */
    public Vlc(String vlcDir, String[] options) {
        addSearchPaths(vlcDir);
        int count = options.length;
        // One native pointer per option. For example, three options on a 64-bit JVM need 24 bytes.
        Memory argv = new Memory((long) count * Native.POINTER_SIZE);
        // Keeps the UTF-8 copies of the options referenced while argv is built.
        List<Memory> keep = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] bytes = options[i].getBytes(StandardCharsets.UTF_8);
            // One extra byte holds the NUL terminator that C expects.
            Memory str = new Memory(bytes.length + 1L);
            str.write(0, bytes, 0, bytes.length);
            str.setByte(bytes.length, (byte) 0);
            keep.add(str);
            argv.setPointer((long) i * Native.POINTER_SIZE, str);
        }
        // Loaded only after addSearchPaths() has set the search paths, so libvlc's own
        // dependencies resolve.
        lib = Native.load(libraryPath(vlcDir), Lib.class);
        instance = lib.libvlc_new(count, argv);
        if (instance == null) {
            throw new IllegalStateException("libvlc could not be initialised");
        }
    }

    /** Absolute path to the libvlc library in {@code vlcDir}, or its bare name if not found there. */
    private static String libraryPath(String vlcDir) {
        String name = Platform.isWindows() ? "libvlc.dll"
                : (Platform.isMac() ? "libvlc.dylib" : "libvlc.so.5");
        if (vlcDir == null || vlcDir.isEmpty()) {
            return name;
        }
        // On macOS the library sits under lib/, everywhere else it is flat in
        // the VLC directory.
        if (Platform.isMac()) {
            File inLib = new File(vlcDir, "lib/" + name);
            if (inLib.isFile()) {
                return inLib.getAbsolutePath();
            }
        } else {
            File inDir = new File(vlcDir, name);
            if (inDir.isFile()) {
                return inDir.getAbsolutePath();
            }
        }
        // The bare name is used when no directory is given or the file is absent, which leaves the
        // lookup to the system and JNA search paths.
        return name;
    }

    /**
     * Puts the VLC directory on the native search paths before the library is
     * loaded, so libvlc's dependencies can be found next to it.
     */
    private static void addSearchPaths(String vlcDir) {
        if (vlcDir == null || vlcDir.isEmpty()) {
            return;
        }
        if (Platform.isWindows()) {
            // SetDllDirectoryW puts the VLC folder on the DLL search path.
            try {
                Kernel32 kernel = Native.load("kernel32", Kernel32.class);
                kernel.SetDllDirectoryW(new WString(vlcDir));
            } catch (Throwable ignored) {
                // Fall through — the explicit-path load may still succeed.
            }
        }
        try {
            // Registered under both names so JNA finds the directory whichever library name is
            // looked up.
            NativeLibrary.addSearchPath("vlc", vlcDir);
            NativeLibrary.addSearchPath("libvlc", vlcDir);
        } catch (Throwable ignored) {
            // Optional.
        }
    }

    public void setFrameListener(Runnable listener) {
        this.frameListener = listener;
    }

    /** Opens the MRL {@code location} and starts playback. */
    public boolean open(String location, double startSeconds) {
        // Any previous player is stopped and released before the new media is opened.
        close();
        Pointer media = lib.libvlc_media_new_location(instance, location);
        if (media == null) {
            System.err.println("[simba] libvlc media creation failed: " + location);
            return false;
        }
        // Offsets of 1.5 s or less are ignored. The option takes whole seconds, so 90.9 becomes
        // start-time=90.
        if (startSeconds > 1.5) {
            lib.libvlc_media_add_option(media, ":start-time=" + (int) startSeconds);
        }
        // Present a desktop browser identity on HTTP requests.
        lib.libvlc_media_add_option(media,
                ":http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36");

        Pointer newPlayer = lib.libvlc_media_player_new_from_media(media);
        // The player holds its own reference to the media, so the media can be released here.
        lib.libvlc_media_release(media);
        if (newPlayer == null) {
            System.err.println("[simba] libvlc player creation failed: " + location);
            return false;
        }
        player = newPlayer;

        // Frame state from the previous media is cleared. formatFrame() sets it again once the new
        // video's size is known.
        frontBuffer = null;
        backBuffer = null;
        frameWidth = frameHeight = framePitch = 0;
        writeIndex = 0;

        // Callbacks are installed before play() so that every decoded picture goes through
        // lockFrame() and displayFrame().
        lib.libvlc_video_set_callbacks(player, lockCb, unlockCb, displayCb, Pointer.NULL);
        lib.libvlc_video_set_format_callbacks(player, formatCb, cleanupCb);
        int rc = lib.libvlc_media_player_play(player);
        if (rc != 0) {
            System.err.println("[simba] libvlc play failed rc=" + rc + " mrl=" + location);
        }
        // A non-zero result means playback did not start. The player still stays open until
        // close().
        return rc == 0;
    }

    public void close() {
        if (player != null) {
            // The player is stopped before its reference is released. The field is then cleared so
            // later calls see no media.
            lib.libvlc_media_player_stop(player);
            lib.libvlc_media_player_release(player);
            player = null;
        }
    }

    /** Whether a media player is currently open. */
    public boolean hasMedia() {
        return player != null;
    }

    /**
     * Stops playback, releases the media player and then the LibVLC instance.
     * Later calls do nothing.
     */
    public void release() {
        if (released) {
            return;
        }
        // The flag is set before anything is freed, so a second call returns at once. The player
        // is closed before the instance it came from is released.
        released = true;
        close();
        if (instance != null) {
            lib.libvlc_release(instance);
        }
    }

    public void setPaused(boolean paused) {
        if (player == null) {
            return;
        }
        lib.libvlc_media_player_set_pause(player, paused ? 1 : 0);
    }

    public boolean isPlaying() {
        return player != null && lib.libvlc_media_player_is_playing(player) != 0;
    }

    public int state() {
        // STATE_NOTHING is reported when no player is open.
        return player == null ? STATE_NOTHING : lib.libvlc_media_player_get_state(player);
    }

    /** Current playback position in seconds. */
    public double time() {
        // LibVLC reports milliseconds, so 90500 ms gives 90.5 s.
        return player == null ? 0 : lib.libvlc_media_player_get_time(player) / 1000.0;
    }

    public void setTime(double seconds) {
        if (player != null) {
            // Fractions of a millisecond are truncated: 12.3456 s becomes 12345 ms.
            lib.libvlc_media_player_set_time(player, (long) (seconds * 1000));
        }
    }

    /** Total duration in seconds. */
    public double duration() {
        return player == null ? 0 : lib.libvlc_media_player_get_length(player) / 1000.0;
    }

    public void setRate(double rate) {
        if (player != null) {
            lib.libvlc_media_player_set_rate(player, (float) rate);
        }
    }

    /** Output volume, where 1.0 is 100%. */
    public void setVolume(double volume) {
        if (player != null) {
            // 1.0 maps to LibVLC volume 100, and 0.456 rounds to 46.
            lib.libvlc_audio_set_volume(player, (int) Math.round(volume * 100));
        }
    }

    public void setAudioTrack(int id) {
        if (player != null) {
            lib.libvlc_audio_set_track(player, id);
        }
    }

    public int audioTrack() {
        // Returns -1 when no media is open.
        return player == null ? -1 : lib.libvlc_audio_get_track(player);
    }

    public List<Track> audioTracks() {
        List<Track> out = new ArrayList<>();
        if (player == null) {
            return out;
        }
        Pointer head = lib.libvlc_audio_get_track_description(player);
        if (head == null) {
            return out;
        }
        Pointer node = head;
        int guard = 0;
        try {
            // At most 40 nodes are read, which bounds the walk even if the list is long or its
            // links loop.
            while (node != null && guard++ < 40) {
                TrackDescription d = new TrackDescription(node);
                // Entries with a negative id are left out of the list.
                if (d.i_id >= 0) {
                    // A node without a name gets a fixed fallback label.
                    String name = d.psz_name == null ? "صدا" : d.psz_name.getString(0);
                    out.add(new Track(d.i_id, name));
                }
                node = d.p_next;
            }
        } finally {
            // The native list is freed even when reading a node throws.
            lib.libvlc_track_description_list_release(head);
        }
        return out;
    }

    public List<Track> subtitleTracks() {
        List<Track> out = new ArrayList<>();
        if (player == null) {
            return out;
        }
        Pointer head = lib.libvlc_video_get_spu_description(player);
        if (head == null) {
            return out;
        }
        Pointer node = head;
        int guard = 0;
        try {
            // Uses the same 40-node limit and the same id and name rules as audioTracks().
            while (node != null && guard++ < 40) {
                TrackDescription d = new TrackDescription(node);
                if (d.i_id >= 0) {
                    String name = d.psz_name == null ? "زیرنویس داخلی" : d.psz_name.getString(0);
                    out.add(new Track(d.i_id, name));
                }
                node = d.p_next;
            }
        } finally {
            lib.libvlc_track_description_list_release(head);
        }
        return out;
    }

    public int subtitleTrack() {
        return player == null ? -1 : lib.libvlc_video_get_spu(player);
    }

    public void setSubtitleTrack(int id) {
        if (player != null) {
            lib.libvlc_video_set_spu(player, id);
        }
    }

    /** Loads a subtitle file from disk. */
    public boolean setSubtitleFile(String path) {
        // LibVLC reports success as non-zero. With no player open, this returns false without
        // calling LibVLC.
        return player != null && lib.libvlc_video_set_subtitle_file(player, path) != 0;
    }

    // ---- dimensions -------------------------------------------------------

    public int frameWidth() {
        return frameWidth;
    }

    public int frameHeight() {
        return frameHeight;
    }

    public int framePitch() {
        return framePitch;
    }

    /** The most recently completed frame, or null if none is ready yet. */
    public Memory frame() {
        // Rows are framePitch() bytes apart, with four bytes per pixel.
        return frontBuffer;
    }

    // ---- video callbacks (libvlc threads) ---------------------------------

    private Pointer lockFrame(Pointer opaque, Pointer planes) {
        // Returns null until formatFrame() has allocated the buffers. The returned pointer is the
        // picture handle that LibVLC passes back to displayFrame().
        Memory back = backBuffer;
        if (back == null) {
            return null;
        }
        // LibVLC decodes the next picture into the back buffer.
        planes.setPointer(0, back);
        return back;
    }

    private void unlockFrame(Pointer opaque, Pointer picture, Pointer planes) {
        // Decoding is complete; nothing to do until displayFrame() marks it ready.
    }

    private void displayFrame(Pointer opaque, Pointer picture) {
        Memory back = backBuffer;
        if (back == null) {
            return;
        }
        // The decoded buffer becomes the front; the other one takes the next decode.
        frontBuffer = back;
        // Example: after decoding into buffers[0], that buffer becomes the front, buffers[1]
        // becomes the next back buffer, and writeIndex flips to 1.
        backBuffer = buffers[writeIndex ^ 1];
        writeIndex ^= 1;
        // At most one repaint is queued at a time. Frames that arrive before it runs are merged
        // into it.
        if (paintScheduled.compareAndSet(false, true)) {
            javafx.application.Platform.runLater(() -> {
                // Cleared before the listener runs, so a frame that finishes during the repaint
                // queues another one.
                paintScheduled.set(false);
                Runnable listener = frameListener;
                if (listener != null) {
                    listener.run();
                }
            });
        }
    }

    private int formatFrame(Pointer opaque, Pointer chroma, Pointer width, Pointer height,
                            Pointer pitches, Pointer lines) {
        int w = width.getInt(0);
        int h = height.getInt(0);
        // Sizes outside 1–8192 are refused by returning 0, and no buffer is allocated.
        if (w <= 0 || h <= 0 || w > 8192 || h > 8192) {
            return 0;
        }
        // Each pixel takes four bytes. For example, 1920 × 1080 gives a pitch of 7680 and
        // 8,294,400 bytes per buffer, and the 8192 limit caps each buffer at 256 MiB.
        int pitch = w * 4;
        Memory a = new Memory((long) pitch * h);
        Memory b = new Memory((long) pitch * h);
        buffers[0] = a;
        buffers[1] = b;
        // Decoding starts in buffers[0], and no frame is shown until displayFrame() completes one.
        backBuffer = a;
        frontBuffer = null;
        writeIndex = 0;
        frameWidth = w;
        frameHeight = h;
        framePitch = pitch;

        // Request RV32 (32 bits per pixel) frames.
        chroma.write(0, new byte[]{'R', 'V', '3', '2'}, 0, 4);
        // The accepted size is written back unchanged, as one plane of h lines.
        width.setInt(0, w);
        height.setInt(0, h);
        pitches.setInt(0, pitch);
        lines.setInt(0, h);
        // Returning 1 tells LibVLC that one picture buffer is set up.
        return 1;
    }
}
