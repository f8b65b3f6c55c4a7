import java.io.InputStream;
import java.util.Vector;

final class ResourceTable {
    private String[] names = null;
    private boolean[] flags = null;
    private Track[][] entries = null;

    public final void load(InputStream inputStream, AchievementTracker achievementTracker) {
        int group = -1;
        if (this.names != null) {
            group = this.names.length - 1;
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            for (int read = inputStream.read(); -1 != read; read = inputStream.read()) {
                char c;
                if ((c = (char) read) != 0) {
                    stringBuffer.append(c);
                }
            }
            if (stringBuffer.length() == 0) {
                return;
            }
            Vector lines = MathUtil.split(stringBuffer.toString(), '\n');
            int size = lines.size();
            int lineIndex = 0;
            while (lineIndex < size) {
                String line;
                // a line with '|' starts a new group, other lines are comma-separated entries
                if ((line = (String) lines.elementAt(lineIndex)).indexOf('|') != -1) {
                    Vector header;
                    if ((header = MathUtil.split(line, '|')).size() == 2) {
                        setName(group + 1, (String) header.elementAt(1), group + 1 < 3);
                        group++;
                    }
                }
                else {
                    Vector fields = MathUtil.split(line, ',');
                    if (-1 != group && (4 == fields.size() || 5 == fields.size())) {
                        addEntry(group, new Track((String) fields.elementAt(0), (String) fields.elementAt(1), (String) fields.elementAt(2), Integer.parseInt((String) fields.elementAt(3)), null, null, false, (fields.size() >= 5 && "encore".equals(fields.elementAt(4))), achievementTracker));
                    }
                }
                ++lineIndex;
            }
        }
        catch (Throwable t) {}
    }

    private void setName(int group, String name, boolean flag) {
        if (this.names == null) {
            this.names = new String[group + 1];
            this.flags = new boolean[group + 1];
            this.entries = new Track[group + 1][];
        }
        else if (group >= this.names.length) {
            final String[] names;
            names = this.names;
            final boolean[] flags;
            flags = this.flags;
            final Track[][] entries;
            entries = this.entries;
            this.names = new String[group + 1];
            this.flags = new boolean[group + 1];
            this.entries = new Track[group + 1][];
            for (int j = 0; j < names.length; ++j) {
                this.names[j] = names[j];
                this.flags[j] = flags[j];
                this.entries[j] = entries[j];
            }
        }
        this.names[group] = name;
        this.flags[group] = flag;
    }

    public final boolean isFlagged(final int group) {
        if (this.flags == null || group < 0 || group >= this.flags.length) {
            return false;
        }
        return this.flags[group];
    }

    private void addEntry(final int group, final Track track) {
        if (this.entries == null || group < 0 || group >= this.entries.length) {
            return;
        }
        if (null == this.entries[group]) {
            this.entries[group] = new Track[1];
        }
        else {
            final Track[] array;
            array = this.entries[group];
            this.entries[group] = new Track[this.entries[group].length + 1];
            for (int i = 0; i < array.length; ++i) {
                this.entries[group][i] = array[i];
            }
        }
        this.entries[group][this.entries[group].length - 1] = track;
    }

    public final int getEntryCount(final int group) {
        if (this.entries != null && group >= 0 && group < this.entries.length) {
            final Track[] array;
            if ((array = this.entries[group]) == null) {
                return 0;
            }
            return array.length;
        }
        else {
            return 0;
        }
    }

    public final Track getEntry(final int group, final int index) {
        if (this.entries == null || group < 0 || group >= this.entries.length) {
            return null;
        }
        final Track[] array;
        if ((array = this.entries[group]) == null || index < 0 || index >= array.length) {
            return null;
        }
        return array[index];
    }

    public final String getEntryValue(final int group, final int index) {
        final Track entry;
        if ((entry = this.getEntry(group, index)) == null) {
            return null;
        }
        return entry.name;
    }

    public final int size2() {
        if (this.names == null) {
            return 0;
        }
        return this.names.length;
    }

    public final String getName(final int group) {
        if (this.names == null || group < 0 || group >= this.names.length) {
            return Strings.text(39);
        }
        return this.names[group];
    }

    public final String describeEntry(final int group, final int index) {
        return new StringBuffer().append(this.getEntryValue(group, index)).append("\n").append(Strings.text(40)).append("\n").append(((this.getEntry(group, index) == null) ? null : this.getEntry(group, index).artist)).append(", ").append(((this.getEntry(group, index) == null) ? 0 : this.getEntry(group, index).length)).toString();
    }
}
