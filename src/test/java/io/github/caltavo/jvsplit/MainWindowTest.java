/*
 * Drives the video splitter's main window end to end through Swing, the way a user would. Each
 * test starts the application with MainWindow.main, finds the showing window, and works its
 * buttons, menus, file choosers and option panes, then checks the title, the timeline's segments,
 * the saved JSON and the exported files. Every Swing access goes through edt, which runs a
 * Callable on the event thread and waits for its result. waitFor repeats such probes until they
 * succeed or 20 s pass. Test videos are made by ffmpeg in a temporary folder and measured with
 * ffprobe, so both tools must be on the path.
 */
package io.github.caltavo.jvsplit;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.swing.*;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.FlatDarkLaf;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

class MainWindowTest {
    /**
     * Saved projects are compared as Jackson trees, so key order and whitespace do not matter.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Static, so one folder serves the whole class: the shared clip and every project and export
     * file land in it.
     */
    @TempDir static File dir;
    /**
     * 20 s clip made once and reused; the 20000 ms End position and the divisions by 20000 below
     * depend on this length.
     */
    static File clip;
    /**
     * Set by start before each test and disposed by close after it.
     */
    MainWindow window;

    @BeforeAll
    static void makeClip() throws Exception {
        // 20 seconds at 25 frames per second.
        clip = video("clip.mp4", 20, 25);
    }

    @BeforeEach
    void start() throws Exception {
        // main hands back no window, so start polls all frames until a showing MainWindow appears.
        MainWindow.main(new String[0]);
        window = waitFor("the window", () -> Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MainWindow && f.isShowing()).map(f -> (MainWindow) f).findFirst().orElse(null));
    }

    @AfterEach
    void close() throws Exception {
        // Runs on the event thread. Dialogs still open after a failed test are disposed first,
        // then the embedded player is released, then the window itself, so the next test's main
        // starts from nothing.
        edt(() -> {
            for (Window w : Window.getWindows()) if (w != window && w.isShowing()) w.dispose();
            find(window, EmbeddedMediaPlayerComponent.class).release();
            window.dispose();
            return null;
        });
    }

    @Test
    void startShowsTheDarkWindowWithItsBars() throws Exception {
        assertEquals("Java Video Splitter", window.getTitle());
        assertEquals(new Dimension(800, 600), window.getSize());
        assertInstanceOf(FlatDarkLaf.class, UIManager.getLookAndFeel());
        // Only the top-level menus are compared, in bar order.
        assertEquals(List.of("File", "Help"), edt(() -> all(window.getJMenuBar(), JMenu.class).stream().map(JMenu::getText).toList()));
        // Each label must name a button, and button also asserts that the button lies within the
        // content pane, so this checks that both bars fit in 800x600.
        for (String label : List.of("⏮ Start", "⏪ -5s", "◀ -1s", "◁ -0.1s", "▶ Play", "+0.1s ▷", "+1s ▶", "+5s ⏩", "End ⏭",
                "New Project", "Open Project", "Save Project", "✂ Mark Selection", "Export Single File", "Export Multi-Files"))
            assertNotNull(edt(() -> button(label)), label);
        assertNotNull(timeline());
    }

    @Test
    void newProjectLoadsTheVideoPaused() throws Exception {
        click("New Project");
        // The chooser's filter must list exactly these extensions in this order.
        assertArrayEquals(new String[] {"mp4", "mkv", "avi", "mov"},
                ((FileNameExtensionFilter) chooser("Select Video for New Project").getFileFilter()).getExtensions());
        open(clip);
        assertEquals("Java Video Splitter - clip.mp4", window.getTitle());
        // seek maps 10000 ms to an x over the player's length and waits for the player to get
        // there, which only works once the timeline spans the video.
        seek(10000); // the timeline took the video's duration
        click("Save Project"); // no project file yet: Save asks for one
        cancel("Save Project");
    }

    @Test
    void saveWritesPrettyJsonAddsTheSuffixAndAsksBeforeOverwriting() throws Exception {
        // With no project, Save shows nothing; the sleep gives a chooser time to appear before the
        // check that none is showing.
        click("Save Project"); // no project: nothing
        Thread.sleep(300);
        assertNull(edt(() -> showing(JFileChooser.class, c -> true)));
        load(clip);
        // On the 20 s clip a mark is 2000 ms long, since 5 % is 1000 ms and the minimum is 2000;
        // start is where the playhead really landed.
        long start = mark(5000).get(0);
        assertTrue(window.getTitle().endsWith(" *"));
        menu("File", "Save Project");
        // The name is given without a suffix, and p.jvs is expected.
        choose("Save Project", new File(dir, "p"));
        File jvs = new File(dir, "p.jvs");
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));
        String json = Files.readString(jvs.toPath());
        // A newline in the text shows the JSON is pretty-printed; the tree comparison ignores
        // layout.
        assertTrue(json.contains("\n"), json);
        assertEquals(JSON.readTree("{\"videoPath\": " + JSON.writeValueAsString(clip.getAbsolutePath())
                + ", \"segments\": [{\"start\": " + start + ", \"end\": " + (start + 2000) + "}]}"), JSON.readTree(json));

        mark(12000);
        assertTrue(window.getTitle().endsWith(" *"));
        // Once the project has a file, Save writes to it with no chooser or prompt.
        click("Save Project"); // a known file is overwritten silently
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));
        assertEquals(2, JSON.readTree(jvs).get("segments").size());

        mark(16000);
        menu("File", "Save Project As...");
        choose("Save Project", jvs);
        // Refusing the overwrite leaves the file at two segments and the title still marked
        // unsaved.
        answer("File exists. Overwrite?", "No");
        assertEquals(2, JSON.readTree(jvs).get("segments").size());
        assertTrue(window.getTitle().endsWith(" *"));
        menu("File", "Save Project As...");
        choose("Save Project", new File(dir, "q.jvs"));
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));
        assertEquals(3, JSON.readTree(new File(dir, "q.jvs")).get("segments").size());
        // A name that already ends in .jvs gets no second suffix.
        assertFalse(new File(dir, "q.jvs.jvs").exists());

        click("New Project");
        open(clip);
        mark(5000);
        // New Project forgets the old file, so Save asks again, and the cancel leaves q.jvs
        // untouched.
        click("Save Project"); // a new project has no file: Save asks again
        cancel("Save Project");
        assertEquals(3, JSON.readTree(new File(dir, "q.jvs")).get("segments").size());
    }

    @Test
    void openShowsTheSavedSegmentsAndKeepsTheProjectOnAFailure() throws Exception {
        File jvs = new File(dir, "open.jvs");
        // writeValueAsString escapes the absolute path, such as the backslashes of a Windows path,
        // so the handwritten JSON stays valid.
        Files.writeString(jvs.toPath(), "{\"videoPath\": " + JSON.writeValueAsString(clip.getAbsolutePath())
                + ", \"segments\": [{\"start\": 1000, \"end\": 3000}, {\"start\": 8000, \"end\": 9500}]}");
        menu("File", "Open Project");
        choose("Open Project File", jvs);
        waitFor("the saved segments", () -> timeline().getSegments().size() == 2);
        assertEquals(List.of(1000L, 3000L, 8000L, 9500L), spans());
        assertEquals("Java Video Splitter - clip.mp4", window.getTitle());

        File bad = new File(dir, "bad.jvs");
        // Text that is not JSON must bring up a message starting with "Failed to load: ". The
        // loaded project, its segments and its title stay as they were.
        Files.writeString(bad.toPath(), "not json");
        click("Open Project");
        choose("Open Project File", bad);
        answer("Failed to load: ", "OK");
        assertEquals(List.of(1000L, 3000L, 8000L, 9500L), spans());
        assertEquals("Java Video Splitter - clip.mp4", window.getTitle());
    }

    @Test
    void unsavedChangesAreSavedDiscardedOrKept() throws Exception {
        load(clip);
        mark(5000);
        click("New Project");
        // Cancel aborts New Project and leaves the change unsaved.
        answer("You have unsaved changes. Save now?", "Cancel");
        assertTrue(window.getTitle().endsWith(" *"));

        click("Open Project");
        answer("You have unsaved changes. Save now?", "Yes");
        // Yes opens the Save chooser; cancelling it counts as not saved, so no Open chooser may
        // follow.
        cancel("Save Project"); // not saved: Open does not go on
        Thread.sleep(300);
        assertNull(edt(() -> showing(JFileChooser.class, c -> true)));
        assertTrue(window.getTitle().endsWith(" *"));

        click("Open Project");
        answer("You have unsaved changes. Save now?", "Yes");
        // This time the save succeeds, so the Open chooser appears next and is cancelled.
        choose("Save Project", new File(dir, "unsaved.jvs"));
        cancel("Open Project File"); // saved: Open goes on
        assertTrue(new File(dir, "unsaved.jvs").exists());

        mark(12000);
        click("New Project");
        // No discards the marks: the new project starts with no segments and a clean title.
        answer("You have unsaved changes. Save now?", "No");
        open(clip);
        assertEquals(List.of(), spans());
        assertEquals("Java Video Splitter - clip.mp4", window.getTitle());
    }

    @Test
    void exitAndTheCloseButtonAskFirstAndStayOnCancel() throws Exception {
        load(clip);
        mark(5000);
        menu("File", "Exit");
        answer("You have unsaved changes. Save now?", "Cancel");
        // Sent on the event thread as the title-bar close button would; it must ask the same
        // question as File > Exit.
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        answer("You have unsaved changes. Save now?", "Cancel");
        assertTrue(window.isShowing());
        // The player still seeks, so Cancel did not release it.
        seek(8000); // the player is not released
    }

    @Test
    void playbackBarSeeksTogglesAndReplaysKeepingTheSegments() throws Exception {
        load(clip);
        // Each pair is a button and the expected time from the previous step. From 4000, -5s
        // clamps to 0, and End goes to the clip's 20000 ms length.
        String[][] steps = {{"+5s ⏩", "5000"}, {"◀ -1s", "4000"}, {"◁ -0.1s", "3900"}, {"+0.1s ▷", "4000"},
                {"⏪ -5s", "0"}, {"+1s ▶", "1000"}, {"⏮ Start", "0"}, {"End ⏭", "20000"}};
        for (String[] step : steps) {
            click(step[0]);
            long to = Long.parseLong(step[1]);
            // 50 ms tolerance for the player's own rounding.
            waitFor(step[0] + " to reach " + to, () -> Math.abs(player().status().time() - to) < 50);
        }
        click("▶ Play");
        // While playing, the Play button's label becomes "|| Pause"; button gives null for an
        // absent label.
        waitFor("playing", () -> player().status().isPlaying() && button("|| Pause") != null);
        click("|| Pause");
        waitFor("paused", () -> !player().status().isPlaying() && button("▶ Play") != null);

        // A segment near 6.5 s, then play from 18.5 s so the clip reaches its end and the label
        // turns to Replay.
        mark(6500);
        seek(18500);
        click("▶ Play");
        waitFor("the end", () -> button("↺ Replay") != null);
        click("↺ Replay");
        // Replay restarts from 0; the 5000 ms bound leaves room for the playback since the
        // restart.
        waitFor("the replay from 0", () -> player().status().isPlaying() && player().status().time() < 5000);
        Thread.sleep(300);
        // Replaying keeps the segment and the unsaved mark.
        assertEquals(1, edt(() -> timeline().getSegments().size()));
        assertTrue(window.getTitle().endsWith(" *"));
    }

    @Test
    void timelineClickAndDragSeekTheRulerTicksAndThePlayheadFollows() throws Exception {
        load(clip);
        seek(10000);
        TimelineComponent t = timeline();
        // A drag at a quarter of the width is 5 s on the 20 s clip; no press comes before it.
        edt(() -> { t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                t.getWidth() / 4, 50, 0, false, MouseEvent.NOBUTTON)); return null; });
        waitFor("the drag to 5 s", () -> Math.abs(player().status().time() - 5000) < 50);
        click("▶ Play");
        // Plays about 1.5 s so the playhead moves away from 5 s before it is painted.
        Thread.sleep(1500);
        click("|| Pause");
        waitFor("paused", () -> !player().status().isPlaying());
        Thread.sleep(300);
        // Paints the timeline into an image on the event thread. Row 75 is then scanned for the
        // playhead colour, keeping the last x that matches.
        BufferedImage image = edt(() -> {
            BufferedImage i = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_ARGB);
            t.paint(i.getGraphics());
            return i;
        });
        int playX = -1;
        for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, 75) == new Color(255, 69, 58).getRGB()) playX = x;
        // Expected x is time times width over 20000: at 6500 ms on an 800 px timeline, 260, within
        // 8 px.
        assertEquals(player().status().time() * t.getWidth() / 20000.0, playX, 8);
        // The ruler tick for 5 s sits at a quarter of the width.
        assertEquals(Color.GRAY.getRGB(), image.getRGB(t.getWidth() / 4, 5)); // the 5 s tick
    }

    @Test
    void markSelectionAddsTwoSecondsFromThePlayheadUnlessItOverlaps() throws Exception {
        load(clip);
        // start is the player's actual time, so the segment spans start to start + 2000.
        long start = seek(6500);
        click("✂ Mark Selection");
        waitFor("the segment", () -> timeline().getSegments().size() == 1);
        assertEquals(List.of(start, start + 2000), spans());
        assertTrue(window.getTitle().endsWith(" *"));

        // 7000 lies inside [start, start + 2000), so marking there must be refused and the count
        // must stay 1.
        seek(7000);
        click("✂ Mark Selection");
        answer("Cannot mark here: Overlaps with existing segment.", "OK");
        assertEquals(1, edt(() -> timeline().getSegments().size()));

        // Three fifths of the width is 12 s; at uses the same x-to-ms conversion, truncated, as
        // the expected start of the popup's mark.
        int x = timeline().getWidth() * 3 / 5;
        long at = (long) ((double) x / timeline().getWidth() * 20000);
        // The popup mark starts at the click point, not at the playhead.
        popup(x, "Mark selection here");
        waitFor("the segment at the click", () -> timeline().getSegments().size() == 2);
        assertEquals(List.of(start, start + 2000, at, at + 2000), spans());

        // From 19000 a 2000 ms mark would pass the end, so it is clipped to 20000, 1000 ms long.
        long last = seek(19000);
        click("✂ Mark Selection");
        waitFor("the clipped segment", () -> timeline().getSegments().size() == 3);
        assertEquals(List.of(last, 20000L), spans().subList(4, 6));
    }

    @Test
    void markLengthIsFivePercentBetweenTwoAndThirtySeconds() throws Exception {
        // 60 s at 1 fps: 5 % is 3000 ms, marked from the paused start at 0.
        load(video("minute.mp4", 60, 1));
        click("✂ Mark Selection");
        waitFor("the 5 % segment", () -> timeline().getSegments().size() == 1);
        assertEquals(List.of(0L, 3000L), spans());
        click("New Project");
        answer("You have unsaved changes. Save now?", "No");
        // 700 s: 5 % would be 35000 ms, capped to 30000.
        open(video("long.mp4", 700, 1));
        click("✂ Mark Selection");
        waitFor("the 30 s segment", () -> timeline().getSegments().size() == 1);
        assertEquals(List.of(0L, 30000L), spans());
    }

    @Test
    void segmentPopupSetsStartAndEndPlaysAndRemoves() throws Exception {
        load(clip);
        // Two segments, near 4–6 s and 10–12 s; saving makes the title clean so each later edit
        // can be seen to dirty it.
        mark(4000, 10000);
        click("Save Project");
        choose("Save Project", new File(dir, "edit.jvs"));
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));
        long start = seek(3000);
        // 5000 falls inside the first segment, so its start moves back to the playhead at 3000.
        popupAt(5000, "Set selection start");
        waitFor("the new start", () -> timeline().getSegments().get(0).start == start);
        assertTrue(window.getTitle().endsWith(" *")); // each edit is an unsaved change
        click("Save Project");
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));
        long end = seek(7000);
        popupAt(5000, "Set selection end");
        waitFor("the new end", () -> timeline().getSegments().get(0).end == end);
        assertTrue(window.getTitle().endsWith(" *"));
        click("Save Project");
        waitFor("the clean title", () -> !window.getTitle().endsWith(" *"));

        // An end at 11000 would reach into the second segment and a start at 8000 would pass the
        // end at 7000; after both, the spans must be unchanged.
        seek(11000); // inside the second segment
        popupAt(5000, "Set selection end");
        seek(8000); // after the end
        popupAt(5000, "Set selection start");
        Thread.sleep(300);
        assertEquals(List.of(start, end), spans().subList(0, 2));

        // Plays from the second segment's start; the 1500 ms window allows for time already
        // played.
        popupAt(11000, "Play this selection");
        long second = timeline().getSegments().get(1).start;
        waitFor("the selection playing", () -> player().status().isPlaying() && player().status().time() >= second
                && player().status().time() < second + 1500);

        // After confirming, only the second segment is left, and the removal counts as an unsaved
        // change.
        popupAt(5000, "Remove");
        answer("Are you sure you want to remove this segment?", "Yes");
        waitFor("the removal", () -> timeline().getSegments().size() == 1);
        assertEquals(second, timeline().getSegments().get(0).start);
        assertTrue(window.getTitle().endsWith(" *"));
    }

    @Test
    void playAllPlaysEachSegmentInOrderAndASeekCancelsIt() throws Exception {
        load(clip);
        popupAt(8000, "Play all selections");
        // With no segments, Play all shows a message instead.
        answer("No segments to play!", "OK");
        // Spans are first, first + 2000, second, second + 2000.
        List<Long> spans = mark(2000, 12000);
        long first = spans.get(0), second = spans.get(2);
        popupAt(8000, "Play all selections");
        // Plays the first segment, then jumps to the second, then stops paused near its end within
        // 500 ms and reports completion.
        waitFor("the first segment", () -> player().status().isPlaying() && Math.abs(player().status().time() - first) < 1000);
        waitFor("the jump to the second", () -> player().status().time() >= second && player().status().time() < second + 1000);
        answer("Preview Complete", "OK");
        assertFalse(player().status().isPlaying());
        assertEquals(second + 2000, player().status().time(), 500);

        popupAt(8000, "Play all selections");
        waitFor("the first segment", () -> Math.abs(player().status().time() - first) < 1000);
        // Start during Play all cancels it: playback runs past the first end (more than 2500 ms
        // in) without jumping to the second.
        click("⏮ Start");
        waitFor("playback past the first end", () -> player().status().time() > first + 2500 && player().status().time() < second);
    }

    @Test
    void exportSingleFileMergesExactlyTheSegmentsInOrder() throws Exception {
        click("Export Single File");
        answer("No segments to export!", "OK");
        load(clip);
        List<Long> spans = mark(3400, 10000);
        List<String> opened = new ArrayList<>();
        // Records the titles of dialogs as they open, so the Processing dialog is caught even if
        // it closes before any poll could see it.
        AWTEventListener listener = e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog d) opened.add(d.getTitle());
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
        click("Export Single File");
        // The chooser proposes the video's base name plus "_merged.mp4".
        assertEquals("clip_merged.mp4", chooser("Save Merged Video").getSelectedFile().getName());
        File out = new File(dir, "merged.mp4");
        choose("Save Merged Video", out);
        answer("Export complete! Open location?", "No");
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        assertTrue(opened.contains("Processing"), opened.toString());
        // The merge lasts the sum of the segments: two 2000 ms segments give 4.0 s, within 0.1 s.
        assertEquals((spans.get(1) - spans.get(0) + spans.get(3) - spans.get(2)) / 1000.0, duration(out), 0.1);

        long written = out.lastModified();
        click("Export Single File");
        choose("Save Merged Video", out);
        // Refusing the overwrite leaves the file's modification time as it was.
        answer("File exists. Overwrite?", "No");
        assertEquals(written, out.lastModified());
        click("Export Single File");
        // The parent folder "missing" does not exist, so the export must fail with a message.
        choose("Save Merged Video", new File(dir, "missing/merged.mp4"));
        answer("Export Failed:", "OK");
    }

    @Test
    void exportMultiFilesWritesEachSegmentAndChecksNamesAndCollisions() throws Exception {
        load(clip);
        mark(3400, 10000);
        File folder = new File(dir, "parts");
        folder.mkdir();
        click("Export Multi-Files");
        choose("Select Output Folder", folder);
        // The prompt proposes the video's name without its extension.
        assertEquals("clip", field("Enter base filename for parts:").getText());
        answer("Enter base filename for parts:", "OK");
        answer("Export complete! Open location?", "No");
        // Parts are named base_partNNN.mp4 with a three-digit count from 001, one per segment of 2
        // s.
        File part1 = new File(folder, "clip_part001.mp4"), part2 = new File(folder, "clip_part002.mp4");
        assertEquals(2.0, duration(part1), 0.1);
        assertEquals(2.0, duration(part2), 0.1);

        long written = part1.lastModified();
        click("Export Multi-Files");
        choose("Select Output Folder", folder);
        answer("Enter base filename for parts:", "OK");
        // Existing part names trigger a single prompt for all parts; No writes nothing.
        answer("One or more files already exist. Overwrite ALL?", "No");
        click("Export Multi-Files");
        choose("Select Output Folder", folder);
        JTextField name = field("Enter base filename for parts:");
        // A blank base name must stop the export before any Processing dialog. The folder keeps
        // its two parts unchanged.
        edt(() -> { name.setText("  "); return null; });
        answer("Enter base filename for parts:", "OK");
        Thread.sleep(300);
        assertNull(edt(() -> showing(JDialog.class, d -> "Processing".equals(d.getTitle()))));
        assertEquals(2, folder.list().length);
        assertEquals(written, part1.lastModified());
    }

    @Test
    void helpShowsTheGuideAndAbout() throws Exception {
        menu("Help", "User Guide");
        answer("1. File > New Project to open video.", "OK");
        menu("Help", "About");
        answer("Java Video Splitter v1.0", "OK");
    }

    @Test
    void overlapIsHalfOpenAndAddedSegmentsAreClippedAndSorted() {
        // A standalone timeline with null arguments, tested without the window.
        TimelineComponent t = new TimelineComponent(null, null, null, null);
        t.setTotalDuration(10000);
        // Segments are clipped to [0, 10000] and kept sorted: -500 becomes 0, 12000 becomes 10000,
        // and 10000–11000, lying wholly past the end, is dropped.
        t.addSegment(4000, 6000);
        t.addSegment(-500, 1000);
        t.addSegment(9000, 12000);
        t.addSegment(10000, 11000);
        assertEquals(List.of(0L, 1000L, 4000L, 6000L, 9000L, 10000L),
                t.getSegments().stream().flatMap(s -> Stream.of(s.start, s.end)).toList());
        // Overlap is half-open: segments that only touch at an end do not overlap.
        assertFalse(t.isOverlapping(1000, 4000));
        assertFalse(t.isOverlapping(6000, 9000));
        assertTrue(t.isOverlapping(5999, 7000));
        // The third argument leaves the 4000–6000 segment out of the check, so 3000–7000 is tested
        // only against [0, 1000] and [9000, 10000].
        assertFalse(t.isOverlapping(3000, 7000, t.getSegments().get(1)));
    }

    // --- helpers ---

    /** A testsrc video with a sine audio track, made by ffmpeg; keyframes fall at 0 s and 10 s. */
    static File video(String name, int seconds, int rate) throws Exception {
        File f = new File(dir, name);
        // -y lets a name be written again, -shortest cuts to the shorter stream, and -v error
        // limits output to errors, which run shows if the process fails.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=" + rate,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-c:a", "aac", "-shortest", f.getPath());
        return f;
    }

    static String run(String... cmd) throws Exception {
        // Error output is merged into standard output and read in full before waiting, so the
        // assertion message carries everything the tool printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, out);
        return out;
    }

    static double duration(File f) throws Exception {
        // csv=p=0 makes ffprobe print just the duration in seconds.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()));
    }

    static <T> T edt(Callable<T> c) throws Exception {
        // An exception in the Callable comes back from get as an ExecutionException. Calling this
        // on the event thread itself would block until the 20 s timeout, since the task could
        // never run.
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Polls the probe on the event thread until it gives a value other than null or false, for at most 20 s. */
    static <T> T waitFor(String what, Callable<T> probe) throws Exception {
        // null and Boolean.FALSE both mean not yet; any other value is returned, so callers get
        // the component they waited for.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T v = edt(probe);
            if (v != null && !Boolean.FALSE.equals(v)) return v;
        }
        return fail("timed out waiting for " + what);
    }

    /**
     * Depth-first over the component tree, root included.
     */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        // A JMenu's items sit in its popup menu, not among its components, so getMenuComponents is
        // used for menus.
        Component[] kids = c instanceof JMenu m ? m.getMenuComponents() : c instanceof Container k ? k.getComponents() : new Component[0];
        for (Component k : kids) found.addAll(all(k, type));
        return found;
    }

    static <T> T find(Component c, Class<T> type) {
        // Throws IndexOutOfBoundsException when no component of the type exists.
        return all(c, type).get(0);
    }

    /** The first component of the type in a showing window that passes the test, or null. */
    static <T> T showing(Class<T> type, Predicate<T> test) {
        // Covers every window, so dialogs, choosers and popups count.
        for (Window w : Window.getWindows())
            if (w.isShowing()) for (T t : all(w, type)) if (test.test(t)) return t;
        return null;
    }

    MediaPlayer player() {
        return find(window, EmbeddedMediaPlayerComponent.class).mediaPlayer();
    }

    TimelineComponent timeline() {
        return find(window, TimelineComponent.class);
    }

    /** The window's button with this label, or null; one that is there must lie within the content pane. */
    AbstractButton button(String label) {
        // The bounds are converted into content-pane coordinates and must fit within the pane's
        // size.
        Container pane = window.getContentPane();
        AbstractButton b = all(pane, AbstractButton.class).stream().filter(x -> label.equals(x.getText())).findFirst().orElse(null);
        assertTrue(b == null || b.isShowing() && new Rectangle(pane.getSize())
                .contains(SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), pane)), label + " lies outside the window");
        return b;
    }

    void click(String label) throws Exception {
        // invokeLater rather than edt: an action that opens a modal dialog does not return until
        // it closes, so waiting on the click would time out.
        AbstractButton b = waitFor(label, () -> button(label));
        SwingUtilities.invokeLater(b::doClick);
    }

    void menu(String menu, String item) throws Exception {
        // Throws if the menu or item is absent; the click is queued for the same modal reason as
        // in click.
        JMenuItem i = edt(() -> all(window.getJMenuBar(), JMenu.class).stream().filter(m -> menu.equals(m.getText()))
                .flatMap(m -> all(m, JMenuItem.class).stream()).filter(x -> item.equals(x.getText())).findFirst().orElseThrow());
        SwingUtilities.invokeLater(i::doClick);
    }

    static JOptionPane pane(String text) {
        // String.valueOf copes with messages that are not strings; contains lets a prefix of the
        // text match.
        return showing(JOptionPane.class, x -> String.valueOf(x.getMessage()).contains(text));
    }

    /** Waits for the message that holds this text, and presses its button (Yes, No, Cancel or OK). */
    void answer(String text, String button) throws Exception {
        // Waiting for the pane to close keeps the next step from finding the same message again.
        JOptionPane p = waitFor(text, () -> pane(text));
        JButton b = edt(() -> all(p, JButton.class).stream().filter(x -> button.equals(x.getText())).findFirst().orElseThrow());
        SwingUtilities.invokeLater(b::doClick);
        waitFor(text + " to close", () -> !p.isShowing());
    }

    JTextField field(String text) throws Exception {
        JOptionPane p = waitFor(text, () -> pane(text));
        // Gives the input field of the prompt that shows this text.
        return edt(() -> find(p, JTextField.class));
    }

    JFileChooser chooser(String title) throws Exception {
        // Choosers are matched by their dialog title.
        return waitFor(title, () -> showing(JFileChooser.class, c -> title.equals(c.getDialogTitle())));
    }

    void choose(String title, File f) throws Exception {
        JFileChooser c = chooser(title);
        // Sets the file and approves it as the chooser's OK button would.
        edt(() -> { c.setSelectedFile(f); c.approveSelection(); return null; });
        waitFor(title + " to close", () -> !c.isShowing());
    }

    void cancel(String title) throws Exception {
        JFileChooser c = chooser(title);
        // Unlike choose, this does not wait for the chooser to close.
        edt(() -> { c.cancelSelection(); return null; });
    }

    void load(File video) throws Exception {
        click("New Project");
        open(video);
    }

    /** Picks the video for New Project and waits until the player holds it paused. */
    void open(File video) throws Exception {
        // ffprobe's length in ms; the player's length must match it within 200 ms.
        long length = (long) (duration(video) * 1000);
        choose("Select Video for New Project", video);
        waitFor("the paused video", () -> player().status().state() == State.PAUSED && Math.abs(player().status().length() - length) < 200);
        Thread.sleep(1000); // for lengthChanged to reach the timeline, and the paused player to settle
    }

    /** Marks a segment at each of these times with the Mark Selection button; gives the timeline's spans. */
    List<Long> mark(long... times) throws Exception {
        for (long t : times) {
            // Counts the segments first, so the wait below detects exactly one new segment.
            int count = edt(() -> timeline().getSegments().size());
            seek(t);
            click("✂ Mark Selection");
            waitFor("a segment at " + t, () -> timeline().getSegments().size() == count + 1);
        }
        return spans();
    }

    List<Long> spans() throws Exception {
        // Flattens segments into start, end, start, end… in timeline order.
        return edt(() -> timeline().getSegments().stream().flatMap(s -> Stream.of(s.start, s.end)).toList());
    }

    void mouse(int x, boolean popup) throws Exception {
        TimelineComponent t = timeline();
        // Only a press is sent, at y 50; for a popup it uses button 3 with the popup-trigger flag
        // set.
        edt(() -> { t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                popup ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK, x, 50, 1, popup,
                popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)); return null; });
    }

    /** Left-clicks the timeline at the point for ms and waits for the player to get there; gives the player's time. */
    long seek(long ms) throws Exception {
        // The target is recomputed from the rounded x. For 6500 ms, width 784 and length 20000: x
        // = round(254.8) = 255, and the target is 255 / 784 × 20000 = 6505.
        int w = timeline().getWidth();
        long length = player().status().length();
        int x = (int) Math.round((double) ms * w / length);
        long target = (long) ((double) x / w * length);
        mouse(x, false);
        waitFor("the player at " + target, () -> Math.abs(player().status().time() - target) < 50);
        // Returns the player's actual time, which tests use as the exact segment bound.
        return player().status().time();
    }

    /** Right-clicks the timeline at x and picks the item of its popup that holds this text. */
    void popup(int x, String item) throws Exception {
        mouse(x, true);
        JMenuItem i = waitFor(item, () -> showing(JMenuItem.class, m -> m.isShowing() && m.getText().contains(item)));
        // The popup menu (the item's parent) is hidden before the item runs, as a real pick would
        // close it.
        SwingUtilities.invokeLater(() -> { i.getParent().setVisible(false); i.doClick(); });
    }

    void popupAt(long ms, String item) throws Exception {
        // Converts ms to x over the player's length, as seek does.
        popup((int) Math.round((double) ms * timeline().getWidth() / player().status().length()), item);
    }
}
