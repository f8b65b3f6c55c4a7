/*
 * Stand-in for the handset's audio device: a player that reads the whole stream, walks the
 * JSR-135 states, tells its listeners STARTED, STOPPED and CLOSED and counts its media time
 * from start. It plays no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player {
    private final byte[] data;
    private final String type;
    private final List<PlayerListener> listeners = new ArrayList<>();
    private int state = UNREALIZED;
    private long mediaTime = 0L;
    private long startedAt = 0L;
    private final Volume volume = new Volume();

    SilentPlayer(InputStream stream, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        this.data = bytes.toByteArray();
        this.type = type;
    }


    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void notifyListeners(String event, Object eventData) {
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.playerUpdate(this, event, eventData);
        }
    }

    public void realize() {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            notifyListeners(PlayerListener.STARTED, Long.valueOf(mediaTime));
        }
    }

    public void stop() {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, Long.valueOf(mediaTime));
        }
    }

    public void deallocate() {
        checkOpen();
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            if (state == STARTED) {
                stop();
            }
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED, null);
            listeners.clear();
        }
    }

    public long setMediaTime(long now) {
        checkOpen();
        mediaTime = Math.max(0L, now);
        startedAt = System.currentTimeMillis();
        return mediaTime;
    }

    public long getMediaTime() {
        if (state == STARTED) {
            return mediaTime + System.currentTimeMillis() - startedAt;
        }
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.remove(listener);
    }

    public Control getControl(String controlType) {
        return "VolumeControl".equals(controlType) ? volume : null;
    }

    public Control[] getControls() {
        return new Control[] { volume };
    }

    /** The volume a player keeps; nothing is heard at any level. */
    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted = false;

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                notifyListeners(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int newLevel) {
            int clamped = Math.max(0, Math.min(100, newLevel));
            if (clamped != level) {
                level = clamped;
                notifyListeners(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }
    }
}
