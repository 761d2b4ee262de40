/*
 * Draws a horizontal media timeline with a time ruler, colored segments and a playhead, and turns
 * mouse input into seek, playback and marking requests passed to the callbacks given at
 * construction. Left clicks and drags move the playhead and report the new time through the seek
 * callback. A popup trigger opens a menu for the segment under the cursor or, away from any
 * segment, a menu to play everything or mark at the click. One segment list is shared by painting,
 * hit testing and overlap checks, and edits from the menus fire a "segments" property change.
 */
package io.github.caltavo.jvsplit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class TimelineComponent extends JComponent {
    /**
     * Starts at 1 rather than 0 because it is the divisor in every pixels-per-millisecond
     * calculation; setTotalDuration keeps it at least 1.
     */
    private long totalDurationMs = 1;
    private long currentTimeMs = 0;

    public static class Segment {
        public long start;
        public long end;
        public Color color;

        /**
         * The color comes from a fresh random hue at fixed saturation and brightness, so two
         * segments with equal bounds still get different colors.
         */
        public Segment(long s, long e) {
            this.start = s;
            this.end = e;
            
            float hue = new Random().nextFloat();
            this.color = Color.getHSBColor(hue, 0.6f, 0.9f);
        }
    }

    private List<Segment> segments = new ArrayList<>();
    private Consumer<Long> seekCallback;
    private Consumer<Segment> playRangeCallback;
    private Runnable playAllCallback;

    private Runnable markCurrentCallback;

    private static final int HEIGHT = 80;
    private static final int RULER_H = 20;
    private static final int TRACK_H = 40;
    /**
     * The track starts 10 px below the ruler line at RULER_H, and the playhead triangle fills that
     * gap.
     */
    private static final int TRACK_Y = 30;

    public TimelineComponent(Consumer<Long> seekCallback, Consumer<Segment> playRangeCallback, Runnable playAllCallback, Runnable markCurrentCallback) {
        this.seekCallback = seekCallback;
        this.playRangeCallback = playRangeCallback;
        this.playAllCallback = playAllCallback;
        this.markCurrentCallback = markCurrentCallback;
        
        setPreferredSize(new Dimension(800, HEIGHT));
        setFont(new Font("SansSerif", Font.PLAIN, 10));

        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which of the two events reports the trigger.
                if (e.isPopupTrigger()) handlePopup(e);
                else if (SwingUtilities.isLeftMouseButton(e)) updateTimeFromMouse(e.getX());
            }
            @Override
            public void mouseReleased(MouseEvent e) { if (e.isPopupTrigger()) handlePopup(e); }
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!e.isPopupTrigger() && SwingUtilities.isLeftMouseButton(e)) updateTimeFromMouse(e.getX());
            }
        };

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    public void setTotalDuration(long duration) {
        this.totalDurationMs = duration > 0 ? duration : 1;
        repaint();
    }

    public void setCurrentTime(long time) {
        this.currentTimeMs = time;
        repaint();
    }

    /**
     * Returns the live list itself, so changes a caller makes show up in the next paint and in
     * overlap checks.
     */
    public List<Segment> getSegments() {
        return segments;
    }

    public boolean isOverlapping(long start, long end, Segment excludeSegment) {
        for (Segment s : segments) {
            if (s == excludeSegment) continue;
            // Half-open test, so a range ending exactly where another starts does not count as
            // overlapping.
            if (start < s.end && end > s.start) return true;
        }
        return false;
    }
    
    public boolean isOverlapping(long start, long end) {
        return isOverlapping(start, end, null);
    }

    public void addSegment(long start, long end) {
        // The range is clamped to 0..totalDurationMs first, and a range that becomes empty or
        // reversed is dropped without notice.
        start = Math.max(0, start);
        end = Math.min(totalDurationMs, end);
        if (start < end) {
            segments.add(new Segment(start, end));
            // Keeping the list sorted by start lets getSegmentAt scan backwards and prefer the
            // segment that starts later.
            Collections.sort(segments, Comparator.comparingLong(s -> s.start));
            repaint();
        }
    }

    public void clearSegments() {
        segments.clear();
        repaint();
    }

    private void updateTimeFromMouse(int mouseX) {
        // The mouse x is clamped to the component width first; with width 800 and a 60000 ms
        // duration, x = 200 gives 0.25 and a time of 15000 ms.
        double percentage = (double) Math.max(0, Math.min(getWidth(), mouseX)) / getWidth();
        long newTime = (long) (percentage * totalDurationMs);
        this.currentTimeMs = newTime;
        repaint();
        if (seekCallback != null) seekCallback.accept(newTime);
    }

    private Segment getSegmentAt(int x) {
        double pxPerMs = (double) getWidth() / totalDurationMs;
        // Percorre de trás pra frente para pegar o segmento que está "em cima" se houver sobreposição
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment s = segments.get(i);
            int startX = (int) (s.start * pxPerMs);
            int endX = (int) (s.end * pxPerMs);
            // Allows 2 px of slack on each side so narrow segments can still be hit; at 0.01 px/ms
            // a 10000 to 20000 ms segment spans 100 to 200 px and catches clicks from 98 to 202.
            if (x >= startX - 2 && x <= endX + 2) {
                return s;
            }
        }
        return null;
    }

    private void handlePopup(MouseEvent e) {
        Segment target = getSegmentAt(e.getX());
        if (target != null) {
            showSegmentPopup(e, target);
        } else {
            showBackgroundPopup(e);
        }
    }

    private void showSegmentPopup(MouseEvent e, Segment segment) {
        JPopupMenu menu = new JPopupMenu();
        
        JMenuItem itemStart = new JMenuItem("Set selection start");
        itemStart.addActionListener(ev -> {
            // The new start must stay before the end and must not overlap any other segment, with
            // this segment excluded from the check; otherwise the system beeps and nothing
            // changes.
            if (currentTimeMs < segment.end && !isOverlapping(currentTimeMs, segment.end, segment)) {
                segment.start = currentTimeMs;
                // Passing null as the old value keeps the event from being suppressed as an
                // unchanged value, so listeners are told on every edit.
                firePropertyChange("segments", null, segment);
                repaint();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        
        JMenuItem itemEnd = new JMenuItem("Set selection end");
        itemEnd.addActionListener(ev -> {
            if (currentTimeMs > segment.start && !isOverlapping(segment.start, currentTimeMs, segment)) {
                segment.end = currentTimeMs;
                firePropertyChange("segments", null, segment);
                repaint();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });
        
        JMenuItem itemPlay = new JMenuItem("▶ Play this selection");
        itemPlay.addActionListener(ev -> {
            if (playRangeCallback != null) playRangeCallback.accept(segment);
        });

        JMenuItem itemRemove = new JMenuItem("🗑 Remove");
        itemRemove.setForeground(Color.RED);
        itemRemove.addActionListener(ev -> {
            // Removal happens only after the user confirms with Yes; closing the dialog or
            // choosing No leaves the list untouched.
            int choice = javax.swing.JOptionPane.showConfirmDialog(this, 
                "Are you sure you want to remove this segment?", 
                "Confirm Removal", 
                javax.swing.JOptionPane.YES_NO_OPTION);
            if (choice == javax.swing.JOptionPane.YES_OPTION) {
                segments.remove(segment);
                firePropertyChange("segments", null, segment);
                repaint();
            }
        });
        
        menu.add(itemStart);
        menu.add(itemEnd);
        menu.add(new JSeparator());
        menu.add(itemPlay);
        menu.add(new JSeparator());
        menu.add(itemRemove);
        
        menu.show(this, e.getX(), e.getY());
    }

    private void showBackgroundPopup(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem itemPlayAll = new JMenuItem("▶▶ Play all selections");
        itemPlayAll.addActionListener(ev -> {
            if (playAllCallback != null) playAllCallback.run();
        });

        JMenuItem itemMark = new JMenuItem("✂ Mark selection here");
        itemMark.addActionListener(ev -> {
            // Uses the x of the click that opened the menu, not the current mouse position, so the
            // playhead is moved there before the mark callback runs.
            updateTimeFromMouse(e.getX()); // Atualiza o tempo para onde clicou antes de marcar
            if (markCurrentCallback != null) markCurrentCallback.run();
        });

        menu.add(itemPlayAll);
        menu.add(new JSeparator());
        menu.add(itemMark);
        
        menu.show(this, e.getX(), e.getY());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int w = getWidth();
        double pxPerMs = (double) w / totalDurationMs;



        // 1. Desenha a Régua (Ruler)
        drawRuler(g2, w, pxPerMs);

        // 2. Desenha o Fundo da Linha do Tempo (Track)
        g2.setColor(new Color(40, 40, 40));
        g2.fillRoundRect(0, TRACK_Y, w, TRACK_H, 8, 8);

        // 3. Desenha Segmentos com Cores Aleatórias
        for (Segment s : segments) {
            int x1 = (int) (s.start * pxPerMs);
            int x2 = (int) (s.end * pxPerMs);
            // Each segment is drawn at least 3 px wide so very short ranges stay visible and
            // clickable.
            int segW = Math.max(3, x2 - x1);

            g2.setColor(s.color);
            g2.fillRect(x1, TRACK_Y, segW, TRACK_H);
            g2.setColor(s.color.brighter());
            g2.drawRect(x1, TRACK_Y, segW, TRACK_H);
        }

        // 4. Desenha a Agulha (Playhead)
        int playX = (int) (currentTimeMs * pxPerMs);
        g2.setColor(new Color(255, 69, 58));
        g2.setStroke(new BasicStroke(2));
        g2.drawLine(playX, 0, playX, getHeight());
        
        // Pequeno triângulo no topo da agulha
        g2.fillPolygon(new int[]{playX - 5, playX + 5, playX}, new int[]{RULER_H, RULER_H, TRACK_Y}, 3);
    }

    private void drawRuler(Graphics2D g2, int width, double pxPerMs) {

        // Linha horizontal da régua
        g2.setColor(Color.GRAY);
        g2.drawLine(0, RULER_H, width, RULER_H);

        // Ajusta a escala da régua com base na largura do componente
        // Queremos marcas a cada X pixels. Supondo um mínimo de 80px entre marcas.
        double minPxBetweenTicks = 80; 
        // Converts the 80 px minimum spacing into milliseconds; with 800 px and a 600000 ms
        // duration, pxPerMs is about 0.00133, giving a minimum of 60000 ms.
        long minMsInterval = (long) (minPxBetweenTicks / pxPerMs);
        
        // Arredonda o intervalo de tempo para algo mais elegante (ex: 1s, 5s, 10s, 1m...)
        long intervalMs = getNicelyRoundedInterval(minMsInterval);

        for (long t = 0; t <= totalDurationMs; t += intervalMs) {
            int x = (int) (t * pxPerMs);
            // Stops once a tick would be drawn past the right edge.
            if (x > width) break;
            
            g2.drawLine(x, 0, x, RULER_H);
            String timeStr = formatTimeShort(t);
            g2.drawString(timeStr, x + 4, 15);
        }
    }

    private long getNicelyRoundedInterval(long minMs) {
        // Picks the smallest step of at least minMs, so a 7000 ms minimum gives 10000 ms ticks.
        // Anything above one hour falls back to one hour, and then ticks may be closer than 80 px.
        long[] steps = {1000, 2000, 5000, 10000, 30000, 60000, 120000, 300000, 600000, 1800000, 3600000};
        for (long step : steps) {
            if (step >= minMs) return step;
        }
        return 3600000;
    }

    private String formatTimeShort(long ms) {
        // Times under a minute print as whole seconds, so 45500 ms reads "45s".
        long sec = ms / 1000;
        // Labels truncate to whole seconds; past a minute the seconds left over follow the
        // minutes, so a tick at 90000 ms reads "1m30s".
        if (sec < 60) return sec + "s";
        long min = sec / 60;
        return sec % 60 == 0 ? min + "m" : min + "m" + sec % 60 + "s";
    }
}
