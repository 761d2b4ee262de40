/*
 * Builds the main window of a video-splitting tool. A VLCJ-embedded player sits in the center, and
 * below it are a playback toolbar, a timeline of marked time ranges and an action toolbar. A
 * project is either a newly chosen video or a .jvs file read as JSON with Jackson; its segments
 * are edited on the timeline, saved back as JSON, and exported by running the external ffmpeg
 * command, either as one merged file or as one file per segment. Shared fields hold the loaded
 * model, its file, a dirty flag that drives the title star and the save prompts, and a pending
 * flag that holds a load's segments back until the player reports the video length. Player
 * callbacks mostly hand their work to the Swing thread with invokeLater, and preview-all playback
 * is driven segment by segment from the timeChanged callback.
 */
package io.github.caltavo.jvsplit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.component.EmbeddedMediaPlayerComponent;

/**
 * Both the window's X button and the Exit menu item go through checkSaveNeeded before releasing
 * the native player and exiting, so either way of closing prompts the same way.
 */
public class MainWindow extends JFrame {
    /**
     * A null value means no project is loaded; updateTitle, checkSaveNeeded, actionSaveProject and
     * actionExport all test for it. Its segment list is copied from the timeline only when saving,
     * so between saves the timeline holds the live segments.
     */
    private ProjectModel currentProject;
    /**
     * While this is null, actionSaveProject always shows a file chooser, even for a plain Save.
     */
    private File currentProjectFile = null; // Path of currently opened/saved file
    /**
     * Set by markSelection and by the timeline's "segments" property changes; cleared by a
     * successful saveToDisk, by loadProjectIntoUI and by a full reset.
     */
    private boolean isDirty = false;        // Track if unsaved changes exist
    private boolean segmentsPending = false; // A load's segments wait for the video's duration

    private final ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Volatile because timeChanged reads it on the player's callback thread while the Swing thread
     * writes it.
     */
    private volatile boolean isPreviewingAll = false;
    /**
     * Index into the timeline's segment list of the segment now being previewed, or -1 when no
     * preview runs.
     */
    private volatile int currentPreviewIndex = -1;

    // UI Components
    private final EmbeddedMediaPlayerComponent mediaPlayerComponent;
    /**
     * Assigned inside createTimelinePanel rather than in the constructor, so it cannot be final.
     */
    private TimelineComponent timelineComponent;
    /**
     * Kept as a field because the player's paused, playing and finished callbacks rewrite its
     * label.
     */
    private JButton btnPlayPause;

    private static final String TITLE = "Java Video Splitter";

    /**
     * The south panel's helpers assign timelineComponent and btnPlayPause before
     * setupMediaPlayerEvents registers the callbacks that use them. The menu lambdas refer to
     * mediaPlayerComponent only when they fire, so building the menu bar first is fine.
     */
    public MainWindow() {
        super(TITLE);
        setJMenuBar(createMenuBar());
        setLayout(new BorderLayout());

        // 1. Center: Video Player
        mediaPlayerComponent = new EmbeddedMediaPlayerComponent();
        add(mediaPlayerComponent, BorderLayout.CENTER);

        // 2. South: Combined Playback Controls & Timeline & Actions
        JPanel southPanel = new JPanel();
        // The Y_AXIS BoxLayout stacks the playback toolbar, the timeline and the action toolbar
        // from top to bottom.
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        southPanel.add(createPlaybackToolbar());
        southPanel.add(createTimelinePanel());
        southPanel.add(createActionToolbar());

        add(southPanel, BorderLayout.SOUTH);

        setSize(800, 600);
        setLocationRelativeTo(null);

        // Handle Exit (X button)
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Because the default close operation does nothing, the window closes only when this
        // listener calls System.exit; cancelling the save prompt leaves it open.
        setupWindowEvents();
        setupMediaPlayerEvents();

        // Initialize state to Empty
        resetProjectState();
    }



    // --- UI CREATION ---

    private JMenuBar createMenuBar() {
        // The File items call the same actions as the toolbar buttons; Save passes false, so it
        // overwrites a known file, and Save As passes true, so it always asks for a path.
        JMenuBar menuBar = new JMenuBar();

        // --- File Menu ---
        JMenu fileMenu = new JMenu("File");

        JMenuItem newItem = new JMenuItem("New Project");
        newItem.addActionListener(e -> actionNewProject());

        JMenuItem openItem = new JMenuItem("Open Project");
        openItem.addActionListener(e -> actionOpenProject());

        JMenuItem saveItem = new JMenuItem("Save Project");
        saveItem.addActionListener(e -> actionSaveProject(false));

        JMenuItem saveAsItem = new JMenuItem("Save Project As...");
        saveAsItem.addActionListener(e -> actionSaveProject(true));

        JMenuItem exitItem = new JMenuItem("Exit");
        // Exits only when checkSaveNeeded allows it, and releases the native player component
        // first.
        exitItem.addActionListener(e -> {
            if(checkSaveNeeded()) {
                mediaPlayerComponent.release();
                System.exit(0);
            }
        });

        fileMenu.add(newItem);
        fileMenu.add(openItem);
        fileMenu.add(saveItem);
        fileMenu.add(saveAsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);


        // --- Help Menu ---
        JMenu helpMenu = new JMenu("Help");

        JMenuItem guideItem = new JMenuItem("User Guide");
        guideItem.addActionListener(e -> showUserGuide());

        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> showAboutDialog());

        helpMenu.add(guideItem);
        helpMenu.add(aboutItem);

        // --- Assemble ---
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);

        return menuBar;
    }

    /**
     * Every jump button except Start and End goes through skip with a signed delta in
     * milliseconds.
     */
    private JPanel createPlaybackToolbar() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));

        // Define Buttons with Labels
        JButton btnStart = new JButton("⏮ Start");
        JButton btnBack5s = new JButton("⏪ -5s");
        JButton btnBack1s = new JButton("◀ -1s");
        JButton btnBack01s = new JButton("◁ -0.1s"); // Previous Frame approximation

        btnPlayPause = new JButton("▶ Play");

        JButton btnFwd01s = new JButton("+0.1s ▷");
        JButton btnFwd1s = new JButton("+1s ▶");
        JButton btnFwd5s = new JButton("+5s ⏩");
        JButton btnEnd = new JButton("End ⏭");

        // Listeners
        btnStart.addActionListener(e -> {
            // Any manual seek ends preview-all, so playback from the new position is not
            // redirected to the next segment once it passes the current segment's end.
            mediaPlayerComponent.mediaPlayer().controls().setTime(0);
            stopPreviewMode();
        });

        btnBack5s.addActionListener(e -> skip(-5000));
        btnBack1s.addActionListener(e -> skip(-1000));
        btnBack01s.addActionListener(e -> skip(-100)); // ~3 frames at 30fps

        btnPlayPause.addActionListener(e -> togglePlayPause());

        btnFwd01s.addActionListener(e -> skip(100));
        btnFwd1s.addActionListener(e -> skip(1000));
        btnFwd5s.addActionListener(e -> skip(5000));

        btnEnd.addActionListener(e -> {
            // Seeks to the length the player reports, which puts the playhead at the end of the
            // media.
            mediaPlayerComponent.mediaPlayer().controls().setTime(mediaPlayerComponent.mediaPlayer().status().length());
            stopPreviewMode();
        });

        // Add to Panel
        panel.add(btnStart);
        panel.add(btnBack5s);
        panel.add(btnBack1s);
        panel.add(btnBack01s);
        panel.add(btnPlayPause);
        panel.add(btnFwd01s);
        panel.add(btnFwd1s);
        panel.add(btnFwd5s);
        panel.add(btnEnd);

        return panel;
    }

    private JPanel createTimelinePanel() {
        // The timeline reports four user actions back to this window: a seek in milliseconds, a
        // request to play one segment, a request to preview all segments, and a request to mark a
        // selection.
        timelineComponent = new TimelineComponent(
                seekTime -> {
                    mediaPlayerComponent.mediaPlayer().controls().setTime(seekTime);
                    stopPreviewMode();
                },
                segment -> playSelection(segment),
                () -> startPreviewAll(),
                () -> markSelection()
        );

        // Segment edits made inside the timeline reach the dirty flag and the title only through
        // this property.
        timelineComponent.addPropertyChangeListener("segments", e -> {
            isDirty = true;
            updateTitle();
        });

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10)); // Padding
        wrapper.add(timelineComponent, BorderLayout.CENTER);

        return wrapper;
    }

    private JPanel createActionToolbar() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY));

        // --- Project Actions ---
        JButton btnNew = new JButton("New Project");
        JButton btnOpen = new JButton("Open Project");
        JButton btnSave = new JButton("Save Project");

        // --- Export Actions ---
        JButton btnExportSingle = new JButton("Export Single File");
        JButton btnExportMulti = new JButton("Export Multi-Files");

        // --- Critical Action ---
        JButton btnMarkCut = new JButton("✂ Mark Selection");
        btnMarkCut.setForeground(new Color(255, 100, 100));

        // --- Listeners ---
        btnNew.addActionListener(e -> actionNewProject());
        btnOpen.addActionListener(e -> actionOpenProject());
        btnSave.addActionListener(e -> actionSaveProject(false)); // false = "Smart Save" (overwrite if exists)

        // True exports one merged file and false writes one file per segment.
        btnExportSingle.addActionListener(e -> actionExport(true));
        btnExportMulti.addActionListener(e -> actionExport(false));

        btnMarkCut.addActionListener(e -> markSelection());

        // --- Layout ---
        panel.add(btnNew);
        panel.add(btnOpen);
        panel.add(btnSave);

        panel.add(Box.createHorizontalStrut(5));

        panel.add(btnMarkCut); // Central

        panel.add(Box.createHorizontalStrut(5));

        panel.add(btnExportSingle);
        panel.add(btnExportMulti);

        return panel;
    }

    // --- PLAYER LOGIC ---

    private void skip(long deltaMs) {
        // Clamps the target to the range from 0 to the length. For example, at 3000 ms a -5000
        // step gives -2000, which becomes 0; at 58000 of 60000 a +5000 step gives 63000, which
        // becomes 60000. The timeline is moved at once instead of waiting for the next timeChanged
        // event.
        MediaPlayer player = mediaPlayerComponent.mediaPlayer();
        long current = player.status().time();
        long length = player.status().length();
        long target = current + deltaMs;
        if (target < 0) target = 0;
        if (target > length) target = length;
        player.controls().setTime(target);
        timelineComponent.setCurrentTime(target);
        stopPreviewMode();
    }

    private void togglePlayPause() {
        MediaPlayer player = mediaPlayerComponent.mediaPlayer();

        // Restarts from 0 when the player is stopped or its time has reached the length; otherwise
        // the button pauses playback if it is playing and resumes it if not.
        if (player.status().state() == State.STOPPED || player.status().time() >= player.status().length()) {
            player.controls().setTime(0);
            player.controls().play();
        } else if (player.status().isPlaying()) {
            player.controls().pause();
        } else {
            player.controls().play();
        }
    }

    /**
     * Adds a segment that starts at the playhead and lasts 5% of the video, kept between 2 and 30
     * seconds and cut off at the video's end. For example, a 120000 ms video gives 6000; a 20000
     * ms video gives 1000, which is raised to 2000; a 600000 ms video gives 30000, which is the
     * cap. With now at 119000 in the 120000 ms video, the end 125000 is cut to 120000.
     */
    private void markSelection() {
        long total = mediaPlayerComponent.mediaPlayer().status().length();
        long now = mediaPlayerComponent.mediaPlayer().status().time();

        // 5% Default Duration and Capping
        long duration = (long) (total * 0.05);
        if(duration < 2000) duration = 2000;
        if(duration > 30000) duration = 30000;

        long start = now;
        long end = now + duration;
        if(end > total) end = total;

        // Overlap Check
        if (timelineComponent.isOverlapping(start, end)) {
            JOptionPane.showMessageDialog(this,
                    "Cannot mark here: Overlaps with existing segment.",
                    "Overlap",
                    JOptionPane.WARNING_MESSAGE);
            return; // Stop here
        }

        timelineComponent.addSegment(start, end);
        // Marking sets the dirty flag here; the timeline's own edits and removals set it through
        // its "segments" property change.
        isDirty = true;
        updateTitle();
    }

    /**
     * Preview-all is stopped first so that this single segment plays without being redirected by
     * timeChanged.
     */
    private void playSelection(TimelineComponent.Segment segment) {
        stopPreviewMode();
        mediaPlayerComponent.mediaPlayer().controls().setTime(segment.start);
        mediaPlayerComponent.mediaPlayer().controls().play();
    }

    /**
     * The flag and the index are set before the seek, so the first timeChanged events already see
     * preview mode for segment 0. Segments play in the order getSegments returns.
     */
    private void startPreviewAll() {
        List<TimelineComponent.Segment> segs = timelineComponent.getSegments();
        if(segs.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No segments to play!");
            return;
        }
        isPreviewingAll = true;
        currentPreviewIndex = 0;
        mediaPlayerComponent.mediaPlayer().controls().setTime(segs.get(0).start);
        mediaPlayerComponent.mediaPlayer().controls().play();
    }

    /**
     * Resetting the index to -1 together with the flag makes timeChanged skip new checks, and it
     * makes advances already queued with invokeLater find the index changed and do nothing.
     */
    private void stopPreviewMode() {
        if(isPreviewingAll) {
            isPreviewingAll = false;
            currentPreviewIndex = -1;
        }
    }

    private void setupWindowEvents() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if(checkSaveNeeded()) {
                    mediaPlayerComponent.release();
                    System.exit(0);
                }
            }
        });
    }

    /**
     * VLCJ delivers these callbacks off the Swing event thread, so every change to Swing state is
     * posted with invokeLater.
     */
    private void setupMediaPlayerEvents() {
        mediaPlayerComponent.mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void lengthChanged(MediaPlayer mediaPlayer, long newLength) {
                SwingUtilities.invokeLater(() -> {
                    // The duration is set before the loaded segments are added, because the
                    // timeline needs it to place them.
                    timelineComponent.setTotalDuration(newLength);
                    // The timeline needs the total duration before segments can be placed, so a
                    // load's segments are placed here, once; later length changes, as on a replay,
                    // keep the timeline's own segments.
                    if (segmentsPending && currentProject != null && currentProject.segments != null) {
                        segmentsPending = false;
                        // Clears whatever the timeline holds so that the loaded list replaces it
                        // rather than adding to it.
                        timelineComponent.clearSegments();
                        for(ProjectModel.Segment seg : currentProject.segments) {
                            timelineComponent.addSegment(seg.start, seg.end);
                        }
                        // Force a repaint of the timeline because internal model changed
                        timelineComponent.repaint();
                    }
                });
            }

            @Override
            public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
                SwingUtilities.invokeLater(() -> {
                    timelineComponent.setCurrentTime(newTime);
                });

                // Preview-all: once playback passes the current segment's end, the index advances
                // on the event thread and playback jumps to the next start; after the last one it
                // pauses and reports completion.
                // The index is read once here, as the Swing thread may change it meanwhile.
                int previewIndex = currentPreviewIndex;
                // The flag and the local copy of the index are checked together, so a stop made on
                // the Swing thread after the read is caught by the guard in the queued advance.
                if (isPreviewingAll && previewIndex >= 0) {
                    List<TimelineComponent.Segment> segs = timelineComponent.getSegments();
                    // Handles an index that is past the list, for example after segments were
                    // removed during a preview: the preview ends and playback pauses.
                    if (previewIndex >= segs.size()) {
                        stopPreviewMode();
                        mediaPlayer.controls().pause();
                        return;
                    }

                    TimelineComponent.Segment currentSeg = segs.get(previewIndex);
                    // For segments 1000–4000 and 9000–12000, an update at 4020 with index 0 queues
                    // an advance to index 1 and a seek to 9000. An update at 12010 with index 1
                    // moves the index to 2, which equals the size, so playback pauses and the
                    // completion message is shown.
                    if (newTime >= currentSeg.end) {
                        // Only the first update past this end advances; later ones queued before it
                        // runs, or after a stop, find the index moved on and do nothing.
                        SwingUtilities.invokeLater(() -> {
                            if (currentPreviewIndex != previewIndex) return;
                            currentPreviewIndex++;
                            // segs is the list captured when the event fired, so the bounds check
                            // and the next seek both use the same snapshot.
                            if (currentPreviewIndex < segs.size()) {
                                TimelineComponent.Segment nextSeg = segs.get(currentPreviewIndex);
                                mediaPlayer.controls().setTime(nextSeg.start);
                            } else {
                                mediaPlayer.controls().pause();
                                stopPreviewMode();
                                JOptionPane.showMessageDialog(MainWindow.this, "Preview Complete");
                            }
                        });
                    }
                }
            }

            @Override
            public void finished(MediaPlayer mediaPlayer) {
                SwingUtilities.invokeLater(() -> {
                    // Only the label changes here; whether the next press restarts from 0 is
                    // decided in togglePlayPause.
                    btnPlayPause.setText("↺ Replay");

                    // Force timeline to the absolute end so the Red Line is visible
                    long total = mediaPlayer.status().length();
                    timelineComponent.setCurrentTime(total);

                    stopPreviewMode();
                });
            }

            @Override
            public void paused(MediaPlayer mediaPlayer) {
                // The label follows the player's own state events instead of button clicks, so
                // seeks, previews and loads keep it in step.
                SwingUtilities.invokeLater(() -> btnPlayPause.setText("▶ Play"));
            }

            @Override
            public void playing(MediaPlayer mediaPlayer) {
                SwingUtilities.invokeLater(() -> btnPlayPause.setText("|| Pause"));
            }
        });
    }

    // --- PROJECT ACTIONS ---

    private void actionNewProject() {
        // Check if we need to save the OLD project before starting NEW one
        if (!checkSaveNeeded()) return; // User cancelled

        // Checked before the chooser opens, so cancelling either the save prompt or the chooser
        // leaves the current project as it was.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select Video for New Project");
        fileChooser.setFileFilter(new FileNameExtensionFilter("Video Files", "mp4", "mkv", "avi", "mov"));
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File videoFile = fileChooser.getSelectedFile();
            // A new model starts with an empty segment list; the video path is stored as an
            // absolute path.
            currentProject = new ProjectModel();
            currentProject.videoPath = videoFile.getAbsolutePath();
            currentProjectFile = null; // Not saved to disk yet, so Save must not reuse the previous project's file
            loadProjectIntoUI();
        }
    }

    /**
     * Jackson fills the public fields videoPath and segments; the nested Segment type needs its
     * no-argument constructor. If reading throws, currentProject and currentProjectFile keep their
     * old values and only the error dialog appears.
     */
    private void actionOpenProject() {
        if (!checkSaveNeeded()) return;

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Open Project File");
        fileChooser.setFileFilter(new FileNameExtensionFilter("JVSplit Project", "jvs"));

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                File file = fileChooser.getSelectedFile();
                currentProject = jsonMapper.readValue(file, ProjectModel.class);
                currentProjectFile = file; // We HAVE a path now
                loadProjectIntoUI();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Failed to load: " + e.getMessage());
            }
        }
    }

    /**
     * Each save replaces the model's segment list with a copy of the timeline's segments, so the
     * model never keeps segments that were removed in the UI. With no project loaded, it does
     * nothing.
     */
    private void actionSaveProject(boolean saveAs) {
        if (currentProject == null) return;

        // Sync UI changes to Model
        currentProject.segments.clear();
        List<TimelineComponent.Segment> uiSegments = timelineComponent.getSegments();
        for(TimelineComponent.Segment uiSeg : uiSegments) {
            currentProject.segments.add(new ProjectModel.Segment(uiSeg.start, uiSeg.end));
        }

        // Logic: If not "Save As" AND we already have a path -> Overwrite silently
        if (currentProjectFile != null && !saveAs) {
            // A plain Save with a known file writes to it without asking.
            saveToDisk(currentProjectFile);
        } else {
            // Otherwise -> Show Dialog
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save Project");
            fileChooser.setFileFilter(new FileNameExtensionFilter("JVSplit Project", "jvs"));

            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                // A chosen name such as "cut" becomes "cut.jvs" before the existence check, so the
                // overwrite prompt concerns the file that will actually be written.
                if (!file.getName().endsWith(".jvs")) {
                    file = new File(file.getAbsolutePath() + ".jvs");
                }

                if (file.exists()) {
                    int res = JOptionPane.showConfirmDialog(this, "File exists. Overwrite?", "Confirm", JOptionPane.YES_NO_OPTION);
                    // Answering No returns without saving and leaves isDirty set, so a
                    // checkSaveNeeded that led here returns false.
                    if (res != JOptionPane.YES_OPTION) return;
                }
                saveToDisk(file);
            }
        }
    }

    /**
     * Writes indented JSON. The file, the dirty flag and the title are updated only after the
     * write succeeds; on an error only a dialog appears and isDirty stays true, so a pending close
     * or project switch does not go ahead.
     */
    private void saveToDisk(File file) {
        try {
            jsonMapper.writerWithDefaultPrettyPrinter().writeValue(file, currentProject);
            currentProjectFile = file;
            isDirty = false; // Mark as clean
            updateTitle();

            System.out.println("Project saved.");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Error saving: " + e.getMessage());
        }
    }

    /**
     * @return TRUE if it is safe to proceed (saved or discarded), FALSE if cancel was clicked
     */
    private boolean checkSaveNeeded() {
        // Returns true at once when nothing is loaded or nothing has changed since the last load
        // or save.
        if (!isDirty || currentProject == null) return true; // No changes, safe to proceed

        int result = JOptionPane.showConfirmDialog(this,
                "You have unsaved changes. Save now?",
                "Unsaved Changes",
                JOptionPane.YES_NO_CANCEL_OPTION);

        if (result == JOptionPane.YES_OPTION) {
            actionSaveProject(false); // Try to save
            // If user still didn't save (e.g. cancelled save dialog), isDirty remains true
            return !isDirty;
        } else if (result == JOptionPane.NO_OPTION) {
            return true; // Discard changes
        } else {
            return false; // Cancel
        }
    }

    /**
     * Uses the partial reset so that currentProject and currentProjectFile survive.
     * segmentsPending is set before playback starts, so the lengthChanged event that follows
     * places this project's segments.
     */
    private void loadProjectIntoUI() {
        if (currentProject == null) return;

        // Reset UI but don't wipe currentProjectFile logic
        resetProjectState(false);
        // Holds the segments back until lengthChanged supplies the duration the timeline needs to
        // place them.
        segmentsPending = true;

        // Start Loading Video
        mediaPlayerComponent.mediaPlayer().media().play(currentProject.videoPath);

        // Pause immediately: allows video to load, render the first frame, and sit still
        mediaPlayerComponent.mediaPlayer().controls().setPause(true);

        // Force initial dirty state to false (since we just loaded)
        isDirty = false;
        // isDirty is cleared after the reset and the playback calls, so the new project starts
        // without the unsaved-changes star.
        updateTitle();
    }

    // Overload for internal use (clean slate)
    private void resetProjectState() {
        // Clears everything, including the model, its file and the dirty flag, and stops the
        // player.
        resetProjectState(true);
    }

    /**
     * With fullReset false, the model, its file and the dirty flag are kept; the timeline is
     * cleared in both cases, and the player is stopped only on a full reset.
     */
    private void resetProjectState(boolean fullReset) {
        if (fullReset) {
            currentProject = null;
            currentProjectFile = null;
            isDirty = false;
        }

        if (timelineComponent != null) timelineComponent.clearSegments();
        updateTitle();

        if (fullReset && mediaPlayerComponent != null) {
            mediaPlayerComponent.mediaPlayer().controls().stop();
        }
    }

    /**
     * Builds the title from the video's file name and the dirty flag, for example "Java Video
     * Splitter - clip.mp4 *".
     */
    private void updateTitle() {
        String title = TITLE;

        if (currentProject != null) {
            File f = new File(currentProject.videoPath);
            title += " - " + f.getName();
        }

        // Show star if there are unsaved changes
        if (isDirty) {
            title += " *";
        }

        setTitle(title);
    }

    // --- EXPORT LOGIC ---

    private void actionExport(boolean singleFile) {
        // Export needs a loaded project and at least one segment on the timeline.
        if (currentProject == null || timelineComponent.getSegments().isEmpty()) {
            JOptionPane.showMessageDialog(this, "No segments to export!");
            return;
        }

        // Capture data
        List<TimelineComponent.Segment> segments = timelineComponent.getSegments();
        String inputPath = currentProject.videoPath;
        File sourceFile = new File(inputPath);
        // Only the last extension is removed: "holiday.trip.mp4" gives "holiday.trip", and a name
        // with no dot is used whole.
        int dotIndex = sourceFile.getName().lastIndexOf('.');
        String defaultName = dotIndex >= 0 ? sourceFile.getName().substring(0, dotIndex) : sourceFile.getName();

        if (singleFile) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save Merged Video");
            // Suggests a name such as "holiday.trip_merged.mp4"; the name the user finally picks
            // is used as it is, without an extension being added.
            fileChooser.setSelectedFile(new File(defaultName + "_merged.mp4"));

            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File dest = fileChooser.getSelectedFile();
                if (dest.exists()) {
                    int res = JOptionPane.showConfirmDialog(this, "File exists. Overwrite?", "Confirm", JOptionPane.YES_NO_OPTION);
                    if (res != JOptionPane.YES_OPTION) return;
                }
                // Pass 'null' for baseName in single mode
                runExportWorker(true, inputPath, dest, null, segments);
            }
        } else {
            // Multi-file logic
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Select Output Folder");
            // In multi-file mode the chooser returns a folder, and the part names are built inside
            // it.
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File outDir = fileChooser.getSelectedFile();

                // Ask for Base Name FIRST
                String baseName = JOptionPane.showInputDialog(this, "Enter base filename for parts:", defaultName);
                // A null answer means the dialog was cancelled; blank input also stops the export.
                if (baseName == null || baseName.trim().isEmpty()) return; // Cancelled

                // Check for collisions before starting
                boolean collision = false;
                // Uses the same naming as the worker: base "clip" with 3 segments checks
                // clip_part001.mp4 to clip_part003.mp4. One confirmation covers all of them, and
                // ffmpeg's -y then overwrites without asking.
                for(int i=1; i<=segments.size(); i++) {
                    File check = new File(outDir, String.format("%s_part%03d.mp4", baseName, i));
                    if(check.exists()) { collision = true; break; }
                }

                if(collision) {
                    int res = JOptionPane.showConfirmDialog(this, "One or more files already exist. Overwrite ALL?", "Confirm Batch Overwrite", JOptionPane.YES_NO_OPTION);
                    if(res != JOptionPane.YES_OPTION) return;
                }

                // Pass the baseName to the worker
                runExportWorker(false, inputPath, outDir, baseName, segments);
            }
        }
    }

    /**
     * Builds a modal, indeterminate progress dialog that the user cannot close; done() in the
     * export worker disposes it.
     */
    private JDialog createProcessingDialog() {
        JDialog dialog = new JDialog(this, "Processing", true); // true = Modal (Blocks interaction)
        dialog.setLayout(new BorderLayout());

        JPanel content = new JPanel();
        content.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

        JLabel lblMsg = new JLabel("Exporting video... Please wait.");
        lblMsg.setAlignmentX(Component.CENTER_ALIGNMENT);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true); // Infinite loading animation
        progressBar.setPreferredSize(new Dimension(250, 20));

        content.add(lblMsg);
        content.add(Box.createVerticalStrut(15));
        content.add(progressBar);

        dialog.add(content, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(this); // Center on MainWindow
        dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // Prevent closing manually

        return dialog;
    }

    // Worker to handle export and UI updates
    private void runExportWorker(boolean singleFile, String input, File dest, String baseName, List<TimelineComponent.Segment> segs) {

        // 1. Create and Show the Modal Dialog
        JDialog loadingDialog = createProcessingDialog();

        // doInBackground runs on a worker thread, while process and done run on the event thread.
        // Because this method also runs on the event thread, done cannot run before setVisible
        // starts the dialog's modal loop, so dispose never comes before the dialog is shown.
        SwingWorker<Void, String> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                publish("Starting export...");
                if (singleFile) {
                    exportSingleFile(input, dest, segs);
                } else {
                    exportMultipleFiles(input, dest, baseName, segs);
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // Progress messages go only to standard output; the dialog text stays the same.
                for(String msg : chunks) {
                    // Console log: Allows dev to see progress without cluttering UI
                    System.out.println("[Export] " + msg);
                }
            }

            @Override
            protected void done() {
                // 2. Close the Dialog (Regardless of Success or Failure)
                loadingDialog.dispose();

                try {
                    get(); // Throws exception if background task failed
                    // get() rethrows a background failure wrapped in an exception, so an ffmpeg
                    // failure lands in the catch block below instead of the success prompt.
                    int choice = JOptionPane.showConfirmDialog(MainWindow.this, "Export complete! Open location?", "Success", JOptionPane.YES_NO_OPTION);

                    if (choice == JOptionPane.YES_OPTION) {
                        // Single: opens the merged file; multi: opens the output folder
                        openInDefaultPlayer(dest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(MainWindow.this, "Export Failed:\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            // Runs ffmpeg once per segment, in list order, with parts numbered from 1. An
            // exception stops the loop, and parts already written stay on disk.
            private void exportMultipleFiles(String input, File outDir, String baseName, List<TimelineComponent.Segment> segs) throws Exception {
                int index = 1;
                for (TimelineComponent.Segment seg : segs) {
                    // Use baseName + padded index
                    String outName = String.format("%s_part%03d.mp4", baseName, index++);
                    File outFile = new File(outDir, outName);

                    publish("Exporting: " + outName);

                    List<String> cmd = new ArrayList<>();
                    cmd.add("ffmpeg");
                    cmd.add("-y");
                    cmd.add("-i"); cmd.add(input);
                    // -ss and -to come after -i, so they apply to the output while the whole input
                    // is decoded. A segment from 61500 to 65000 gives -ss 00:01:01.500 -to
                    // 00:01:05.000.
                    cmd.add("-ss"); cmd.add(formatTimeFFmpeg(seg.start));
                    cmd.add("-to"); cmd.add(formatTimeFFmpeg(seg.end));

                    // Re-encode
                    cmd.add("-c:v"); cmd.add("libx264");
                    cmd.add("-preset"); cmd.add("ultrafast"); // Speed vs Size tradeoff
                    cmd.add("-c:a"); cmd.add("aac");

                    cmd.add(outFile.getAbsolutePath());
                    runFFmpeg(cmd);
                }
            }

            // Writes a temporary concat list and merges all the segments in a single ffmpeg run.
            private void exportSingleFile(String input, File outFile, List<TimelineComponent.Segment> segs) throws Exception {
                File listFile = File.createTempFile("ffmpeg_list", ".txt");
                PrintWriter writer = new PrintWriter(listFile);
                // Forward slashes, and single quotes escaped for the concat list syntax
                String cleanPath = input.replace("\\", "/").replace("'", "'\\''");

                // The same source file is listed once per segment, each with its own
                // inpoint/outpoint, so the merged output holds the segments in list order. inpoint
                // cuts at packets, so decoding starts at the keyframe before it; the select filters
                // below drop the frames outside each segment.
                for (TimelineComponent.Segment seg : segs) {
                    // A path such as C:\v\it's.mp4 is written as file 'C:/v/it'\''s.mp4', followed
                    // by that segment's inpoint and outpoint lines.
                    writer.println("file '" + cleanPath + "'");
                    writer.println("inpoint " + formatTimeFFmpeg(seg.start));
                    writer.println("outpoint " + formatTimeFFmpeg(seg.end));
                }
                // The writer is closed before ffmpeg starts so that the list is complete on disk
                // when ffmpeg reads it.
                writer.close();

                publish("Merging segments...");

                List<String> cmd = new ArrayList<>();
                cmd.add("ffmpeg");
                cmd.add("-y");
                // -copyts keeps the demuxer's timestamps, which concatdec_select compares with
                // each segment's start and duration from segment_time_metadata.
                cmd.add("-copyts");
                cmd.add("-f"); cmd.add("concat");
                // -safe 0 lets the concat demuxer accept the absolute paths written into the list.
                cmd.add("-safe"); cmd.add("0");
                cmd.add("-segment_time_metadata"); cmd.add("1");
                cmd.add("-i"); cmd.add(listFile.getAbsolutePath());
                cmd.add("-vf"); cmd.add("select=concatdec_select");
                // The audio gets the same per-segment selection as the video, and aresample with
                // async=1 fits the audio samples to their timestamps across the cuts.
                cmd.add("-af"); cmd.add("aselect=concatdec_select,aresample=async=1");
                cmd.add("-c:v"); cmd.add("libx264"); // Re-encode
                cmd.add("-preset"); cmd.add("ultrafast");
                cmd.add("-c:a"); cmd.add("aac");
                cmd.add(outFile.getAbsolutePath());

                try {
                    runFFmpeg(cmd);
                } finally {
                    // The temporary list is deleted whether ffmpeg succeeds or throws.
                    listFile.delete();
                }
            }

            // Runs ffmpeg as found on the system path, merges its stderr into stdout and reads all
            // the output to the end so that the process does not stall on a full pipe. Only the
            // exit code is checked; a non-zero code becomes the exception that done() reports.
            private void runFFmpeg(List<String> cmd) throws Exception {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                Process p = pb.start();
                // Consume stream so it doesn't block
                try (var r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    while (r.readLine() != null) {}
                }
                if (p.waitFor() != 0) throw new RuntimeException("FFmpeg failed");
            }
        };

        // Start the worker
        worker.execute();

        // 3. Show the Modal Dialog (This blocks the Main Window until dispose() is called in done())
        loadingDialog.setVisible(true);
    }

    /**
     * Formats milliseconds as HH:MM:SS.mmm; for example, 3723456 gives 01:02:03.456.
     */
    private String formatTimeFFmpeg(long millis) {
        long hours = (millis / (1000 * 60 * 60));
        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (millis % (1000 * 60)) / 1000;
        long ms = millis % 1000;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
    }

    // Simple OS opener
    private void openInDefaultPlayer(File file) {
        // Errors are ignored, and nothing happens on platforms without Desktop support.
        try { if(Desktop.isDesktopSupported()) Desktop.getDesktop().open(file); } catch(Exception e){}
    }

    // --- Dialogs & Help ---
    private void showUserGuide() {
        JOptionPane.showMessageDialog(this, "1. File > New Project to open video.\n2. Click 'Mark Selection' or Right-Click timeline.\n3. Right-Click segments to edit/remove.\n4. Export when done.", "Guide", JOptionPane.INFORMATION_MESSAGE);
    }
    private void showAboutDialog() {
        JOptionPane.showMessageDialog(this, "Java Video Splitter v1.0\nPowered by VLCJ & FFmpeg", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    // --- DATA MODEL ---
    public static class ProjectModel {
        /**
         * Public fields let Jackson read and write the .jvs JSON without accessors.
         */
        public String videoPath;
        public List<Segment> segments = new ArrayList<>();

        public static class Segment {
            /**
             * Times in milliseconds, as used by the player and the timeline.
             */
            public long start, end;
            public Segment() {} // For Jackson
            public Segment(long s, long e) { start=s; end=e; }
        }
    }

    // --- ENTRY POINT ---
    public static void main(String[] args) {
        // The look and feel is installed before any component is created, so the window is built
        // with it.
        try {
            // Apply the modern Dark theme
            UIManager.setLookAndFeel(new FlatDarkLaf());
            // Narrower than FlatLaf's default margin, so the action bar fits one row at 800 px.
            UIManager.put("Button.margin", new Insets(2, 8, 2, 8));
        } catch( Exception ex ) {
            // If Dark theme fails for some reason, just use the default system one
        }

        // Searches for the native VLC libraries before EmbeddedMediaPlayerComponent is created;
        // the result of the search is not checked.
        new NativeDiscovery().discover();

        // The window is constructed and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
