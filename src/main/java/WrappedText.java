import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Font2 {
    private static int[][] fontTable;
    private int baseHeight;
    private int leading;
    private int clipLeft;
    private int clipTop;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    public WrappedText(String str, int[][] table) throws IOException {
        super(str);
        this.leading = 0;
        fontTable = table;
        this.baseHeight = super.getLineHeight();
    }


    // Replaces CR with spaces, marks wrap points with CR and returns the line count.
    public final int wrapLines(byte[] text, int maxWidth) {
        int stage = 0;
        if (text == null) {
            return 0;
        }
        try {
            int lines = 0;
            int scan = 0;
            int lineStart = 0;
            int lastBreak = 0;
            int length;
            if ((length = text.length) > 0) {
                do {
                    if (text[scan] == 13) {
                        text[scan] = 32;
                    }
                } while (++scan < length);
            }
            stage = 2;
            for (int pos = 0; pos < length; pos++) {
                int lineWidth = 0;
                for (; lineWidth < maxWidth && pos < length && text[pos] != 10; pos++) {
                    lineWidth += charWidth((char) text[pos]);
                    if (text[pos] == 32 || text[pos] == 95) {
                        if (lineWidth >= maxWidth) {
                            lastBreak = pos;
                            break;
                        }
                        lastBreak = pos;
                    }
                }
                stage = 3;
                if (lineWidth >= maxWidth && lastBreak < length && lastBreak > lineStart) {
                    text[lastBreak] = 13;
                    pos = lastBreak;
                }
                lineStart = pos;
                lines++;
            }
            return lines;
        } catch (Exception e) {
            System.out.println("er=" + stage);
            e.printStackTrace();
            return 0;
        }
    }


    public final int getLineHeight() {
        return this.baseHeight + this.leading;
    }


    // Returns the drawn height in the low 10 bits and the widest line shifted left by 10.
    final int drawText(Graphics graphics, byte[] text, int x, int y, int boxWidth, int reservedA, int reservedB, int anchor) {
        int pos = 0;
        int length = text.length;
        int top = y;
        int lineHeight = this.baseHeight + this.leading;
        int maxWidth = 0;
        if (length <= 0) {
            return 0;
        }
        if (anchor == 0) {
            anchor = 20;
        }
        if ((anchor & 96) != 0) {
            top = y - getLineHeight();
        } else if ((anchor & 2) != 0) {
            top = y - (getLineHeight() >> 1);
        }
        int startY = top;
        int penY = top;
        saveClip(graphics);
        int penX;
        if (boxWidth > 0) {
            if ((anchor & 8) != 0) {
                penX = x - boxWidth;
            } else if ((anchor & 1) != 0) {
                penX = x - (boxWidth >> 1);
            } else {
                penX = x;
            }
            // narrow the clip to the text box inside the current clip
            int left = penX;
            int right = penX + boxWidth;
            if (penX < this.clipLeft) {
                left = this.clipLeft;
            }
            if (right > this.clipRight) {
                right = this.clipRight;
            }
            if (right > left) {
                int boxTop = startY;
                int boxBottom = startY + this.clipHeight;
                if (startY < this.clipTop) {
                    boxTop = this.clipTop;
                }
                if (boxBottom > this.clipBottom) {
                    boxBottom = this.clipBottom;
                }
                if (boxBottom > boxTop) {
                    graphics.setClip(left, boxTop, right - left, boxBottom - boxTop);
                }
            }
        } else if ((anchor & 8) != 0) {
            penX = x - this.clipWidth;
        } else if ((anchor & 1) != 0) {
            penX = x - (this.clipWidth >> 1);
        } else {
            penX = x;
        }
        saveClip(graphics);
        boolean measuring = (anchor & 9) != 0;
        lines:
        while (true) {
            for (; pos < length; pos++) {
                char c = (char) (text[pos] & 255);
                if (!measuring && c >= ' ') {
                    if (c == ' ') {
                        penX += charWidth(' ');
                    } else {
                        if (penY < MenuList.textBottom) {
                            drawChar(graphics, c, penX, penY, 0);
                        }
                        penX += charWidth(c);
                    }
                } else if (measuring || c == '\n' || c == '\r') {
                    if ((anchor & 4) == 0) {
                        int end = pos;
                        int lineWidth = charWidth(c);
                        while (++end < length && (text[end] & 255) != 10 && (text[end] & 255) != 13) {
                            lineWidth += charWidth((char) (text[end] & 255));
                        }
                        int width;
                        if ((width = lineWidth - getSpacing()) > maxWidth) {
                            maxWidth = width;
                        }
                        if ((anchor & 8) != 0) {
                            penX = x - width;
                        } else if ((anchor & 1) != 0) {
                            penX = x - (width >> 1);
                        } else {
                            penX = x;
                        }
                    } else {
                        int width;
                        if ((width = penX - x) > maxWidth) {
                            maxWidth = width;
                        }
                        penX = x;
                    }
                    if (measuring) {
                        // first line is aligned, now draw it from the same position
                        measuring = false;
                        continue lines;
                    }
                    penY += getLineHeight();
                }
            }
            graphics.setClip(this.clipLeft, this.clipTop, this.clipWidth, this.clipHeight);
            int width;
            if ((anchor & 4) != 0 && (width = penX - x) > maxWidth) {
                maxWidth = width;
            }
            return 0 | penY + lineHeight - startY | maxWidth << 10;
        }
    }


    private void saveClip(Graphics graphics) {
        this.clipLeft = graphics.getClipX();
        this.clipTop = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        this.clipRight = this.clipLeft + this.clipWidth;
        this.clipBottom = this.clipTop + this.clipHeight;
    }

    final int getLeading() {
        return this.leading;
    }


    public final int stringWidth(String str) {
        return super.stringWidth(str);
    }


    final int measureWithLog(String str) {
        System.out.println("int getSubstringIndexForWidth(String str, int maxDesiredWidth)");
        return super.stringWidth(str);
    }


    final int maxLineWidth(byte[] text) {
        int i = 0;
        int lineWidth = 0;
        int widest = 0;
        int length;
        if ((length = text.length) <= 0) {
            return 0;
        }
        while (i < length) {
            if (text[i] == 10 || text[i] == 13) {
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
                lineWidth = 0;
            } else {
                lineWidth += charWidth((char) text[i]);
            }
            i++;
        }

        if (widest < lineWidth) {
            widest = lineWidth;
        }
        return widest;
    }


    final void setFontIndex(int i) {
        super.selectFont(fontTable[i][1], fontTable[i][0]);
    }


    final void setLeadingValue(int i) {
        this.leading = i;
    }
}
