package simba.player;

import com.sun.jna.Memory;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The player window: the video painted from {@link Vlc}'s frames, the subtitle
 * overlay fed by {@link Subs}, and one bar of controls below.
 *
 * <p>Parameters: {@code [--vlc=DIR] [--start=SECONDS] [MEDIA]}. DIR holds libvlc
 * (absent: the default search path); MEDIA, a path or an address, is opened at
 * start, from SECONDS on.</p>
 */
public final class SimbaPlayer extends Application {

    /** No Xlib calls from LibVLC (JavaFX owns the display), and no file name drawn into the picture. */
    private static final String[] OPTIONS = {"--no-xlib", "--no-video-title-show"};

    Vlc vlc;
    final ImageView video = new ImageView();
    /** The subtitle overlay: the text of the cue at the current time, empty between cues. */
    final Text overlay = new Text();
    /** Tells the user what failed: an open, the playback, a subtitle file. */
    final Label status = new Label();
    final Button play = new Button("پخش / مکث");
    final Slider position = new Slider();
    final Slider volume = new Slider(0, 1, 1);
    final ChoiceBox<Double> speed = new ChoiceBox<>();
    final ChoiceBox<Vlc.Track> audio = new ChoiceBox<>();
    final ChoiceBox<Vlc.Track> subtitles = new ChoiceBox<>();
    private final Label clock = new Label();
    private WritableImage image;
    /** Cues of the subtitle file in the overlay; they belong to the media open when it was loaded. */
    private List<Subs.Cue> cues = List.of();
    /** LibVLC lists tracks only once the media plays, so the choices are filled on the first tick that sees it play. */
    private boolean tracksListed;
    /** Set while the program itself moves the controls, so their listeners leave LibVLC alone. */
    private boolean updating;

    @Override
    public void start(Stage stage) {
        Parameters parameters = getParameters();
        show(stage, parameters.getNamed().get("vlc"));
        if (!parameters.getUnnamed().isEmpty()) {
            String start = parameters.getNamed().get("start");
            open(parameters.getUnnamed().get(0), start == null ? 0 : Double.parseDouble(start));
        }
    }

    /** Creates the engine and the window, and starts the timeline that keeps the controls current. */
    void show(Stage stage, String vlcDir) {
        vlc = new Vlc(vlcDir, OPTIONS);
        vlc.setFrameListener(this::paint);

        video.setPreserveRatio(true);
        overlay.setFill(Color.WHITE);
        overlay.setStroke(Color.BLACK);
        overlay.setFont(Font.font(26));
        overlay.setTextAlignment(TextAlignment.CENTER);
        StackPane screen = new StackPane(video, overlay);
        screen.setStyle("-fx-background-color: black;");
        screen.setMinSize(0, 0);
        StackPane.setAlignment(overlay, Pos.BOTTOM_CENTER);
        StackPane.setMargin(overlay, new Insets(0, 0, 30, 0));
        // The picture follows the window, and preserveRatio keeps its proportions.
        video.fitWidthProperty().bind(screen.widthProperty());
        video.fitHeightProperty().bind(screen.heightProperty());

        Button open = new Button("باز کردن");
        open.setOnAction(e -> {
            File file = new FileChooser().showOpenDialog(stage);
            if (file != null) {
                open(file.getPath(), 0);
            }
        });
        play.setOnAction(e -> vlc.setPaused(vlc.isPlaying()));
        Button subtitleFile = new Button("فایل زیرنویس");
        subtitleFile.setOnAction(e -> {
            File file = new FileChooser().showOpenDialog(stage);
            if (file != null) {
                loadSubtitles(file);
            }
        });
        position.valueProperty().addListener((o, was, now) -> {
            if (!updating) {
                vlc.setTime(now.doubleValue());
            }
        });
        volume.valueProperty().addListener((o, was, now) -> vlc.setVolume(now.doubleValue()));
        speed.getItems().setAll(0.5, 0.75, 1.0, 1.25, 1.5, 2.0);
        speed.setValue(1.0);
        speed.valueProperty().addListener((o, was, now) -> vlc.setRate(now));
        audio.valueProperty().addListener((o, was, now) -> {
            if (!updating && now != null) {
                vlc.setAudioTrack(now.id);
            }
        });
        subtitles.valueProperty().addListener((o, was, now) -> {
            if (!updating && now != null) {
                vlc.setSubtitleTrack(now.id);
            }
        });

        HBox.setHgrow(position, Priority.ALWAYS);
        HBox seek = new HBox(8, position, clock);
        HBox controls = new HBox(8, open, play, new Label("بلندی صدا"), volume, new Label("سرعت"), speed,
                new Label("صدا"), audio, new Label("زیرنویس"), subtitles, subtitleFile, status);
        controls.setAlignment(Pos.CENTER_LEFT);
        VBox bar = new VBox(6, seek, controls);
        bar.setPadding(new Insets(6));

        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(250), e -> tick()));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();

        stage.setTitle("SimbaPlayer");
        stage.setScene(new Scene(new BorderPane(screen, null, null, bar, null), 1100, 650));
        stage.show();
    }

    /**
     * Opens a location: one holding "://" goes to LibVLC as it is, anything else is a
     * file path. The previous media's cues and tracks go with it.
     */
    void open(String location, double startSeconds) {
        String mrl = location.contains("://") ? location
                : Paths.get(location).toAbsolutePath().toUri().toASCIIString();
        cues = List.of();
        overlay.setText("");
        tracksListed = false;
        audio.getItems().clear();
        subtitles.getItems().clear();
        if (vlc.open(mrl, startSeconds)) {
            // Each media gets a new LibVLC player: it keeps the volume, but starts at normal speed.
            vlc.setRate(speed.getValue());
            status.setText("");
        } else {
            status.setText("باز نشد: " + location);
        }
    }

    /**
     * Shows an SRT file's cues in the overlay. A file that gives none (an .ass file, say)
     * goes to LibVLC, which draws it into the frames itself.
     */
    void loadSubtitles(File file) {
        List<Subs.Cue> parsed = List.of();
        try {
            parsed = Subs.parse(Subs.decode(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            System.err.println("[simba] subtitle file not read: " + file + " (" + e.getMessage() + ")");
        }
        cues = parsed;
        if (cues.isEmpty() && !vlc.setSubtitleFile(file.getAbsolutePath())) {
            status.setText("زیرنویس بارگذاری نشد: " + file.getName());
        }
    }

    /** Brings the position, the clock, the overlay and the track choices up to date, four times a second. */
    private void tick() {
        if (!vlc.hasMedia()) {
            return;
        }
        double time = vlc.time();
        double length = vlc.duration();
        int state = vlc.state();
        updating = true;
        try {
            // A drag in progress is left alone: the slider's own value is the seek being made.
            if (!position.isValueChanging()) {
                position.setMax(length);
                position.setValue(time);
            }
            if (!tracksListed && state == Vlc.STATE_PLAYING) {
                tracksListed = true;
                list(audio, vlc.audioTracks(), vlc.audioTrack());
                list(subtitles, vlc.subtitleTracks(), vlc.subtitleTrack());
            }
        } finally {
            updating = false;
        }
        clock.setText(clock(time) + " / " + clock(length));
        Subs.Cue cue = Subs.current(cues, time);
        overlay.setText(cue == null ? "" : cue.text);
        if (state == Vlc.STATE_ERROR) {
            status.setText("خطا در پخش");
        }
    }

    /** Fills a track choice and selects the track LibVLC uses; none when it uses none. */
    private static void list(ChoiceBox<Vlc.Track> choice, List<Vlc.Track> tracks, int current) {
        choice.getItems().setAll(tracks);
        choice.setValue(tracks.stream().filter(t -> t.id == current).findFirst().orElse(null));
    }

    /** m:ss, or h:mm:ss from an hour on: 3723.5 s gives 1:02:03. */
    private static String clock(double seconds) {
        long s = (long) seconds;
        return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 60, s % 60);
    }

    /** Copies the newest frame into the image; a new frame size, from a new media, gets a new image. */
    private void paint() {
        Memory frame = vlc.frame();
        if (frame == null) {
            return;
        }
        int width = vlc.frameWidth();
        int height = vlc.frameHeight();
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = new WritableImage(width, height);
            video.setImage(image);
        }
        // RV32 lies in memory as B, G, R, A, one row every framePitch() bytes.
        image.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getByteBgraPreInstance(),
                frame.getByteBuffer(0, frame.size()), vlc.framePitch());
    }

    @Override
    public void stop() {
        vlc.release();
    }
}
