/**
 * One line of a {@link MenuList}: text, a sprite, a marker or a spacer, with an optional command.
 */
public final class MenuItem {
    /** A String, a Sprite or a marker; replaced by the wrapped bytes in layout. */
    public Object content;
    public final KeyedNode command;
    private int height = 0;
    private int flags = 0;

    public MenuItem(Object content) {
        this(content, null);
    }

    public MenuItem(Object content, KeyedNode command) {
        this.content = content;
        this.command = command;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void addFlags(int flags) {
        this.flags |= flags;
    }

    /** True when any of the given bits is set. */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }
}
