/*
 * Holds a menu screen's lines as MenuItem entries in one Vector, in display order: header text
 * before a start marker, then a body of links, plain text, spacers and sprite entries, then
 * trailing text after an end marker. layoutItems wraps and measures each text line into bytes,
 * sums header and body heights into contentTop and contentHeight, fixes the selectable range and
 * sets the first focus through moveFocus. moveFocus, isSelectable and scrollBy move the focus and
 * shift scrollOffset (zero or negative) so the focused line stays inside the band that ends at
 * contentBottom. paint draws the background, the header, the scrolled body clipped to that band,
 * registered sprites, soft keys, a popup and scroll arrows. setFonts must run before layoutItems
 * because itemSize reads the cached heights, and text is drawn only after layoutItems has turned
 * it into bytes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuList handles a scrollable list of text lines, sprite entries and
 * spacers with focus management, soft key labels and an optional expiry time.
 */
public final class MenuList {

	/**
	 * Static, so shared by every instance; paint writes it while drawing body items.
	 */
	public static int textBottom = 0;

	/**
	 * Global font table shared by all instances; entries are picked through slots, so each slot
	 * value must be 0, 1 or 2.
	 */
	public static WrappedText[] fonts = null;
	
	/**
	 * Line heights of fonts, cached in the same order by setFonts; itemSize reads it, so it throws
	 * a NullPointerException until setFonts has run.
	 */
	private static int[] fontSizes = null;

	/**
	 * Extra leading per font index, added to the cached height in itemSize; setFontLeadings fills
	 * it.
	 */
	private int[] offsets = {0, 0, 0};

	/**
	 * Maps each role (0 header, 1 body, 2 third font) to an index into fonts, fontSizes and
	 * offsets.
	 */
	private int[] slots = {0, 1, 2};

	/**
	 * Bits 10 to 17 of the value returned by the last body drawBytes call, reset at the start of
	 * each paint; sprite entries flagged 0x0010 add it to textX.
	 */
	private int scrollX = 0;

	/**
	 * contentLeft plus the x of the last body text line drawn; a sprite entry that follows a line
	 * uses it for its x.
	 */
	private int textX = 0;

	/**
	 * Y of the last body text line drawn, or the y after the last spacer; a following sprite entry
	 * is placed from it.
	 */
	private int textY = 0;


	/**
	 * The ids 3, 67, 86 and 161 change clipping, scroll margins and focus sprite placement in
	 * paint, scrollBy and paintItemText.
	 */
	final int screenId;

	MenuList parent = null;

	/**
	 * Value 1 makes paint draw only activeScreen; value 2 lets layoutItems run when no background
	 * image is set.
	 */
	int state = 0;

	private int pad = 0;

	boolean dirty = false;

	/**
	 * Background image asset, drawn centered in the clip region; -1 means none, and any other
	 * value also enables layoutItems.
	 */
	int imageId = -1;

	int padTop = 0;
	/**
	 * Fill color of the whole clip region, applied under the image at the start of every list
	 * paint.
	 */
	int bgColor = 0;

	int lineSpacing = 0;

	/**
	 * Set by insertText; tells layoutItems and paint that the list opens in the header section,
	 * which lasts until markerStart. While it is false, every item is body.
	 */
	private boolean reversed = false;

	/**
	 * Sentinel compared by identity as item content; items after it form the body, and layoutItems
	 * sets firstSelectable to the index just past it.
	 */
	private static final Object markerStart = new Object();

	/**
	 * Sentinel placed before the lines added by appendText.
	 */
	private static final Object markerEnd = new Object();
	

	/**
	 * MenuItem entries in display order; content is a String until layoutItems swaps text for
	 * bytes, or a Sprite, a marker, or null for spacers.
	 */
	private final Vector items = new Vector();

	/**
	 * Boxed asset ids of animated sprites that layoutItems requests, updateItems advances and
	 * paint draws over the list.
	 */
	private final Vector itemIds = new Vector();


	/**
	 * Sprite whose frame is set to a soft key id before it is drawn near a bottom corner.
	 */
	private AnimatedSprite focusWidget = null;

	public int menuIndex = 0;

	/**
	 * Focus widget frame drawn instead of the left label; -1 for none.
	 */
	private int leftSoftId = -1;

	/**
	 * Focus widget frame drawn instead of the right label; -1 for none.
	 */
	private int rightSoftId = -1;
	

	/**
	 * Text for the left soft key.
	 */
	private String leftLabel = null;

	/**
	 * Text for the right soft key.
	 */
	private String rightLabel = null;

	/**
	 * Public command slots; setLabel fills rightCommand, while setLeftCommand and setRightLabel
	 * fill leftCommand.
	 */
	public KeyedNode leftCommand = null;

	public KeyedNode rightCommand = null;

	public KeyedNode middleCommand = null;

	public KeyedNode fireCommand = null;

	public KeyedNode backCommand = null;
	
	private int itemLeft = 65;

	private int itemTop = 25;

	/**
	 * Behaviour flags of the list.
	 */
	private int flags = 0;

	/**
	 * Font for header text.
	 */
	private WrappedText leftFont = null;

	/**
	 * Font for body text.
	 */
	private WrappedText normalFont = null;

	/**
	 * Font of the third slot.
	 */
	private WrappedText rightFont = null;

	/**
	 * Default text color as RGB.
	 */
	private int textColor = 0;
	
	/**
	 * Focus highlight color as RGB.
	 */
	private int focusColor = 0;
	
	/**
	 * Text color for header lines as RGB.
	 */
	private int dimColor = 0;

	/**
	 * Leading adjustment for the header font.
	 */
	private int leftStyle = 0;

	/**
	 * Leading adjustment for the body font.
	 */
	private int normalStyle = -2;

	/**
	 * Leading adjustment for the third font.
	 */
	private int rightStyle = 0;
	
	/**
	 * Optional extra text drawn over the list.
	 */
	private String popupText = null;

	/**
	 * Popup text X position.
	 */
	private int popupX = 0;
	
	/**
	 * Popup text Y position.
	 */
	private int popupY = 0;
	
	/**
	 * Popup anchor constant.
	 */
	private int popupAnchor = Graphics.TOP | Graphics.LEFT;
	
	/**
	 * Total height of the header lines.
	 */
	private int contentTop = 0;

	/**
	 * Total height of the body lines.
	 */
	private int contentHeight = 0;
	
	/**
	 * Body height without trailing spacers and disabled items.
	 */
	private int contentTail = 0;

	
	
	/**
	 * Index of the first selectable item.
	 */
	private int firstSelectable = 0;

	/**
	 * Index of the last item that may take focus.
	 */
	private int lastSelectable = 0;

	/**
	 * Index of the currently focused item.
	 */
	private int focusIndex = 0;
	
	/**
	 * Vertical scroll offset for the content.
	 */
	private int scrollOffset = 0;

	/**
	 * Command returned for a focused item that has none of its own.
	 */
	KeyedNode defaultCommand = null;

	KeyedNode altCommand = null;

	
	
	/**
	 * System time (ms) at which this item list expires.
	 */
	private long expiryTime = -1;

	/**
	 * Timeout duration in milliseconds.
	 */
	private long timeout = -1;

	
	
	boolean visible = false;

	private boolean hasTimer = false;
	
	boolean enabled = false;
	

	/**
	 * Left edge of the content area in pixels.
	 */
	private int contentLeft = 0;


	/**
	 * Top padding in pixels.
	 */
	private int topPadding = 0;



	/**
	 * Width for body text; 0 at layout time becomes the screen width, and larger values are cut to
	 * the clip width.
	 */
	private int itemWidth = 0;

	/**
	 * Height of the list band below topPadding; 0 at layout time becomes the screen height minus
	 * topOffset minus 4.
	 */
	private int itemExtraHeight = 0;


	/**
	 * Background region left edge.
	 */
	private int clipX = 0;

	/**
	 * Background region top edge.
	 */
	private int clipY = 0;

	/**
	 * Background region width.
	 */
	private int clipW = 0;

	/**
	 * Background region height.
	 */
	private int clipH = 0;



	/**
	 * Copied into topPadding by layoutItems, so a change takes effect only at the next layout.
	 */
	private int topOffset = 0;

	/**
	 * Copied into contentLeft by layoutItems, the left edge for left-aligned lines.
	 */
	private int scrollBase = 0;

	/**
	 * Bottom boundary of the visible content area.
	 */
	private int contentBottom = 0;

	/**
	 * Asset ID of the sprite moved to the focused line.
	 */
	private int focusId = -1;


	/**
	 * Sprite ids checked in layoutItems; flag 1 is set when the sprite looked up last has a
	 * positive frameDelay.
	 */
	private int timerLayoutA = -1;
	private int timerLayoutB = -1;

	/**
	 * Fixed y of the scroll-up arrow when non-zero.
	 */
	private int indicatorX = 0;
	/**
	 * Fixed y of the scroll-down arrow when non-zero.
	 */
	private int indicatorY = 0;
	/**
	 * X of both scroll arrows.
	 */
	private int indicatorOffset = 0;

	

	
	/**
	 * Static scene drawn instead of the list when state is 1; clearActiveScreen releases it.
	 */
	static GameScene activeScreen = null;



	/**
	 * Assigns the font slots and the text colors.
	 */
	final void setSlotLayout(int itemSlot, int labelSlot, int softKeySlot,
			int dimColorVal, int textColorVal, int focusColorVal) {
		// Roles 0 and 1 take the caller's font indices, which must lie in 0..2 because they index
		// fonts, offsets and fontSizes; role 2 is fixed to font 2.
		slots[0] = itemSlot;
		slots[1] = labelSlot;
		slots[2] = 2;
		dimColor = dimColorVal;
		textColor = textColorVal;
		focusColor = focusColorVal;
	}

	/**
	 * Installs the global font set used by all MenuList instances.
	 */
	public static void setFonts(WrappedText f0, WrappedText f1,
			WrappedText f2) {
		fonts = new WrappedText[3];
		fonts[0] = f0;
		fonts[1] = f1;
		fonts[2] = f2;
		
        // Cache font heights
        fontSizes = new int[3];
        // All three fonts must be non-null because each is asked for its line height here; the
        // cache spares itemSize from querying fonts during layout.
        fontSizes[0] = fonts[0].getLineHeight();
        fontSizes[1] = fonts[1].getLineHeight();
        fontSizes[2] = fonts[2].getLineHeight();
	}

	public MenuList(int screenId) {
		this.screenId = screenId;
	}

	/**
	 * Sets the focus animation asset ID.
	 */
	public final void setFocusId(int focusId, int unused) {
		// Registering it in itemIds makes layoutItems request it and paint draw it, while
		// paintItemText moves it next to the focused line.
		this.focusId = focusId;
		addItemId(focusId);
	}

	public final void setIndicatorLayout(
			int scrollUpIdx, int scrollDownIdx,
			int offset, int alignX, int baseY) {
		// Ids 6 and 7 are the sprites paint draws as the up and down arrows. offset becomes the up
		// arrow's y, alignX the down arrow's y and baseY the x of both; zero leaves the computed
		// y.
		this.timerLayoutA = 6;
		this.timerLayoutB = 7;
		this.indicatorX = offset;
		this.indicatorY = alignX;
		this.indicatorOffset = baseY;
	}

	public final void setScrollBounds(int left, int top,
			int width, int height) {
		// A width or height of 0 is replaced by a screen-based default in layoutItems.
		this.scrollBase = left;
		this.topOffset = top;
		this.itemExtraHeight = height;
		this.itemWidth = width;
	}

	public final void setTopOffset(int leftOffset, int topOff) {
		this.scrollBase = 0;
		this.topOffset = topOff;
	}

	/**
	 * Inserts an empty header line.
	 */
	final void clearItems() {
		String text = "";
		// An empty header line gets zero height in layoutItems and also makes the start marker
		// zero high, so the body starts right under the header.
		insertText(text, 0);
	}

	/**
	 * Adds a text line to the header.
	 */
	final void addText(String text) {
		insertText(text, 0);
	}

	/**
	 * Inserts a header line before the start marker; when the marker does not
	 * exist yet, the line is followed by an optional spacer of the given
	 * height and the start marker.
	 */
	final void insertText(String text, int separatorHeight) {
		// Marking the list as reversed makes layout and paint treat every item up to markerStart
		// as header.
		reversed = true;

		// With a marker present, the line goes just before it, so header lines keep their order;
		// e.g. [T, marker, A] plus U gives [T, U, marker, A].
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (markerStart == item.content) {
				items.insertElementAt(new MenuItem(text), i);
				return;
			}
		}

		// First header line: the text goes to index 0, ahead of any body items already added, then
		// an optional spacer whose height counts into contentTop, then the marker.
		if (separatorHeight != 0) {
			MenuItem separator = new MenuItem(null, null);
			separator.setHeight(separatorHeight);
			items.insertElementAt(new MenuItem(text), 0);
			items.insertElementAt(separator, 1);
			items.insertElementAt(new MenuItem(markerStart), 2);
			return;
		}

		items.insertElementAt(new MenuItem(text), 0);
		items.insertElementAt(new MenuItem(markerStart), 1);
	}

	/**
	 * Appends a text line at the end of the item list after the end marker.
	 */
	final void appendText(String text) {
		if (text == null) {
			return;
		}

		// Only the first call adds the end marker; later calls find it and append the line at the
		// very end.
		for (int i = items.size() - 1; i >= 0; i--) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (markerEnd == item.content) {
				items.addElement(new MenuItem(text));
				return;
			}
		}

		items.addElement(new MenuItem(markerEnd));
		items.addElement(new MenuItem(text));
	}

	/**
	 * Adds a non-selectable spacer of the given height.
	 */
	final void addSeparator(int height) {
		MenuItem item = new MenuItem(null, null);
		item.setHeight(height);
		// Flag 0x0001 keeps the spacer out of focus and, at the end of the list, out of
		// contentTail; layoutItems keeps the height set here.
		item.addFlags(0x0001);
		items.addElement(item);
	}

	/**
	 * Adds a text line with an associated command to the list.
	 */
	final void addLink(String text, KeyedNode command) {
		if (text == null) {
			return;
		}
		// The command lets the line be highlighted when focused and is what getFocusedCommand
		// returns; null text adds nothing.
		MenuItem item = new MenuItem(text, command);
		items.addElement(item);
	}

	/**
	 * Adds a command-bound text line with additional flags set.
	 */
	final void addLinkWithFlags(String text, KeyedNode command, int flags) {
		if (text == null) {
			return;
		}
		MenuItem item = new MenuItem(text, command);
		// Flags read in this class include 0x0004 (left-align), 0x0400 (one line, cut with "..."),
		// 0x2000 (room for the next sprite entry), 0x1000 (initial focus) and 0x0001 (not
		// focusable).
		item.addFlags(flags);
		items.addElement(item);
	}

	/**
	 * Adds a plain text line to the list.
	 */
	final void addPlainText(String text) {
		if (text == null) {
			return;
		}
		// Without a command the line can still take focus, but it is never highlighted.
		MenuItem item = new MenuItem(text);
		items.addElement(item);
	}

	/**
	 * Adds a plain text line with additional flags set.
	 */
	final void addTextWithFlags(String text, int flags) {
		if (text == null) {
			return;
		}
		MenuItem item = new MenuItem(text);
		item.addFlags(flags);
		items.addElement(item);
	}

	/**
	 * Adds a sprite asset ID to the list items for painting.
	 */
	final void addItemId(int id) {
		// -1 stands for no asset and is ignored.
		if (-1 == id) {
			return;
		}
		itemIds.addElement(new Integer(id));
	}

	/**
	 * Adds a sprite entry with the given flags to the list.
	 */
	final void addEntry(Sprite entry, int flags) {
		if (entry == null) {
			return;
		}
		// Sprite entries get zero height in layout, so they take no rows and are placed relative
		// to the text line drawn before them.
		MenuItem item = new MenuItem(entry);
		item.addFlags(flags);
		items.addElement(item);
	}

	/**
	 * Lays out all items by measuring their dimensions and positions,
	 * and resolves the initial focus.
	 */
	final void layoutItems(ScreenPainter g, int extraPadding,
			AssetCache assetManager) {
		// Measuring happens only with a background image or in state 2; otherwise contents stay
		// Strings and paint draws no item text.
		if (imageId != -1 || state == 2) {
			if (imageId != -1) {
				// Requests the image and every registered sprite from the cache before painting
				// needs them.
				assetManager.getAsset(0, imageId);
			}

			for (int i = 0; i < itemIds.size(); i++) {
				assetManager.getSprite(
					((Integer) itemIds.elementAt(i)).intValue());
			}

			AnimatedSprite timerSprite = null;

			// If both ids are set, the second lookup replaces the first, so only that sprite's
			// frameDelay decides flag 1.
			if (timerLayoutA != -1) {
				timerSprite = assetManager.getSprite(timerLayoutA);
			}
			if (timerLayoutB != -1) {
				timerSprite = assetManager.getSprite(timerLayoutB);
			}

			if (timerSprite != null) {
				if ((timerSprite.frameDelay > 0)) {
					this.addFlags(1);
				}
			}
		
		
	        // Binds the role fonts and applies their leading before any text is measured.
	        this.bindFonts();

			this.contentLeft = scrollBase;
			this.topPadding = topOffset;

			if (this.itemExtraHeight == 0) {
				this.itemExtraHeight = g.height - topOffset - 4;
			}

			if (this.itemWidth == 0) {
				this.itemWidth = g.width;
			}
	

			this.clipX = 0;
			this.clipY = 0;
			this.clipW = g.width;
			this.clipH = g.height;

			if (this.itemWidth > clipW) {
				this.itemWidth = this.clipW;
			}

			
			// Bottom edge of the visible band: band top plus height, less a 4 px margin and one
			// body line. E.g. topOffset 30, itemExtraHeight 200 and a 16 px body line give 30 +
			// 200 - 4 - 16 = 210.
			this.contentBottom = this.topPadding + this.itemExtraHeight - 4 
									- itemSize(1); 

			this.contentTop = 0;
			this.contentHeight = 0;
			this.contentTail = 0;
			this.firstSelectable = 0;
			// lastSelectable is overwritten for each item, ending at the last index, or stays -1
			// for an empty list.
			this.lastSelectable = -1;

			// The two flags change together only at markerStart, so each item is counted as either
			// header or body.
			boolean inHeader = reversed;
			boolean inFooter = !inHeader;
			boolean wrapped = false;

			for (int i = 0; i < this.items.size(); i++) {
				// Body wrap width: itemWidth less the caller's padding and a 4 px margin.
				int textWidth = this.itemWidth - extraPadding - 4;

				MenuItem item = (MenuItem) this.items.elementAt(i);
				Object content = item.content;

				if (content instanceof String) {
					int height = 0;
					int prefixSpace = 0;
					// Flag 0x2000 reserves the next sprite entry's width plus 4 px, the same shift
					// paintItemText applies.
					if (item.hasFlag(0x2000)) {
						int extraSpace = getNextSpriteWidth(i);
						prefixSpace = 4 + extraSpace;
					}

					// Converted with the painter's encoding; the bytes replace the String below.
					byte[] bytes =
							g.getStringBytes((String) content);

					if (inHeader) {
						String text = (String) content;

						// Header lines wrap to the full screen width in the role 0 font; e.g. 2
						// lines at a 20 px header line add 40 to contentTop. An empty header line
						// is 0 high and sets wrapped.
						if (text.length() > 0) {
							WrappedText font = getFontAt(0);
							int lines = font.wrapLines(bytes, 
									g.width);
							height = lines * itemSize(0);
						} else {
							height = 0;
							wrapped = true;
						}
					} else if (item.hasFlag(0x0400)) {
						WrappedText font = getFontAt(1);
						String text = (String) content;
						int width = font.maxLineWidth(text.getBytes());
						if (width > this.itemWidth) {
							int charCount = font.measureWithLog(text);
							text = text.substring(0, charCount) + "...";
						}
						bytes = text.getBytes();
						height = itemSize(1);
					} else {
						WrappedText font = getFontAt(1);
						int lines = font.wrapLines(bytes, 
								(textWidth - prefixSpace));
						height = lines * itemSize(1);
					}

					// Each item is measured once: a later layoutItems would see byte arrays rather
					// than Strings and size them like markers.
					item.content = bytes;

					if (inHeader) {
						contentTop += height;
					} else if (inFooter) {
						contentHeight += height;
					}

					item.setHeight(height);
				}

				else if (content instanceof Sprite) {
					int height = 0;
					item.setHeight(height);
				}

				else if (content == null && item.command == null) {
					int height = item.getHeight();

					if (inHeader) {
						contentTop += height;
					} else if (inFooter) {
						contentHeight += height;
					}

					item.setHeight(height);
				}

				else if (inHeader) {
					int height;

					if (wrapped) {
						height = 0;
					} else {
						height = 5;
					}

					contentTop += height;
					item.setHeight(height);
				}

				else if (inFooter) {
					int height = 5;
					contentHeight += height;
					item.setHeight(height);
				} else {
					item.setHeight(5);
				}

				// Switching after measuring keeps the marker's own height in the header total.
				if (markerStart == content) {
					inHeader = false;
					inFooter = true;
					this.firstSelectable = i + 1;
				}

				this.lastSelectable = i;
			}

			int startFocus = 0;

			// The first item flagged 0x1000 gets the initial focus; otherwise index 0, which
			// moveFocus moves onto a selectable item.
			for (int i = 0; i < items.size(); i++) {
				MenuItem item = (MenuItem) items.elementAt(i);

				if (item.hasFlag(0x1000)) {
					startFocus = i;
					break;
				}
			}
	

			int landed = moveFocus(startFocus);
			this.focusIndex = landed;

			// Clearing flag 2 limits each scroll step to a third of the band.
			this.flags = this.flags & (~2);

			final int baseTail = this.contentHeight;
			
			
			int actualTail = baseTail;
			

			// trailing spacers and disabled items do not count towards the tail
			for (int i = items.size() - 1; i >= 0; i--) {
				MenuItem tailItem = (MenuItem)items.elementAt(i);


				if (tailItem.content != null || tailItem.command != null) {
					if (!tailItem.hasFlag(0x0001)) {
						break;
					}
				}
				// E.g. a 120 px body ending in a 10 px spacer leaves contentTail at 110, which
				// paint compares with the visible span to show the down arrow.
				actualTail -= tailItem.getHeight();
			}

			this.contentTail = actualTail;
			
		}
	}

	/**
	 * Fonts are shared static objects, so each list reapplies its own leading at layout and at
	 * every paint.
	 */
	private void bindFonts() {
		leftFont = fonts[slots[0]];
		normalFont = fonts[slots[1]];
		rightFont = fonts[slots[2]];


		if (leftFont != null) {
			leftFont.setLeadingValue(leftStyle);
		}
		if (normalFont != null) {
			normalFont.setLeadingValue(normalStyle);
		}
		if (rightFont != null) {
			rightFont.setLeadingValue(rightStyle);
		}
	}
	
	
	/**
	 * Renders the menu list content, soft key labels,
	 * focus highlight, and scroll indicators.
	 */
	final void paint(ScreenPainter g, FrameTimer frameTimer, int extraPadding,
			AssetCache assetManager) {
		// Reset so that a sprite entry placed before any body text is drawn from the origin.
		this.bindFonts();
		this.textY = 0;
		this.textX = 0;
		this.scrollX = 0;

		// State 1 draws only the active scene, and not while the canvas is blank or in transition.
		switch (this.state) {
		case 1:
			if (activeScreen != null && !MainCanvas.blankScreen
					&& !MainCanvas.transitioning) {
				activeScreen.render(g);
			}
			return;

		default:
			Graphics graphics = g.getGraphics();

            g.applyPendingFont(); 

            // layoutItems sets the background region to the full screen; the fill runs under the
            // image, and an image not yet in the cache leaves the region black.
            g.setClip(clipX, clipY, clipW, clipH);

			graphics.setColor(bgColor);
			graphics.fillRect(clipX, clipY, clipW, clipH);
			
			if (-1 != this.imageId) {
				Image bgImage = (Image)assetManager.getAsset(0, this.imageId);
				if (bgImage != null) {
					graphics.drawImage(bgImage, clipX + (clipW / 2),
							clipY + (clipH / 2),
							Graphics.VCENTER | Graphics.HCENTER);
				} else {
					graphics.setColor(0);
					graphics.fillRect(clipX, clipY, clipW, clipH);
				}
			}
			
			boolean inTopSection = reversed;
			boolean inBottomSection = !reversed;
			// Any negative offset means lines are hidden above, so the up arrow shows.
			boolean showTopIndicator = scrollOffset < 0;
			boolean showOutside = false;
			boolean drawContent = true;
			int lineY = topPadding;

			// Absolute top of the body band.
			int contentTopAbs = topPadding + contentTop;
			int contentHeightAbs = contentBottom - contentTopAbs;

			for (int i = 0; i < items.size(); i++) {
				Object content;
				MenuItem item = (MenuItem) this.items.elementAt(i);
				content = item.content;

				// Spacers move both the line cursor and textY, so a sprite entry after a spacer is
				// placed below it.
				if (content == null && item.command == null) {
					lineY += item.getHeight();
					this.textY = lineY;
				} else if (markerStart == content) {
					inTopSection = false;
					inBottomSection = true;
					// The body starts at the band top shifted by scrollOffset; e.g. topPadding 30,
					// contentTop 40 and scrollOffset -32 put the first body line at y 38.
					lineY = topPadding + contentTop + scrollOffset;
				} else {
					if (inBottomSection) {
						
						if (normalFont != null) {
							g.setFont(normalFont);
						} else {
							g.applyPendingFont();
						}

						textBottom = topPadding + contentTop + contentBottom - 
								(topPadding + contentTop);
						contentHeightAbs = contentBottom - 
								(topPadding + contentTop);
						
						
						// Once one line has overflowed, nothing further is drawn, and any later
						// focusable item turns on the down arrow.
						if (!drawContent) {
							if (!item.hasFlag(0x0001)) {
								showOutside = true;
							}
							continue;
						}

						// A body item reaching contentBottom stops drawing, except the item right
						// after the focused one, any item on screen 3, and items for which
						// hasFlag(0x0030) holds.
						if (lineY + g.getLineHeight() >= contentBottom) {
							if (this.focusIndex != i - 1
									&& 3 != this.screenId
									&& !item.hasFlag(0x0030)) {
								if (!item.hasFlag(0x0001)) {
									showOutside = true;
								}
								drawContent = false;
								continue;
							}
						}
					}

						
						
					if (86 != this.screenId) {
						textBottom = 240;
					}

						
					// Body text is clipped to the band rows, so scrolled lines do not spill over
					// the header or the soft keys.
					if (content instanceof byte[]) {
						if (!inTopSection) {
							graphics.setClip(0, contentTopAbs, 
									320, contentBottom - (topPadding + contentTop));
						}
						paintItemText(g, inTopSection, inBottomSection, 
								lineY, i, content, item, assetManager);
					}

					else if (content instanceof Sprite) {
						Sprite sprite = (Sprite) content;
						boolean showFocus = false;
						boolean isFocused = false;

						g.setClipping(true);

						// A sprite entry counts as focused when the item just before it, its text
						// line, has focus.
						if (this.focusIndex == i - 1) {
							showFocus = true;
							isFocused = true;
						}
							


						// Flag 0x0080 shows the sprite only while its line is focused.
						if (!item.hasFlag(0x0080)
								|| (item.hasFlag(0x0080) && isFocused)) {
							// Placement: 0x0100 at the origin; 0x0010 beside the last text line,
							// or right-aligned against the lane width with 0x0800; 0x0020 at
							// contentLeft with 0x0004, else centered on textX; 0x0040 at lineY,
							// centered on the screen with 0x0002.
							if (item.hasFlag(0x0100)) {
								sprite.paint(g, 0, 0, showFocus, true);
							} else if (item.hasFlag(0x0010)) {
								if (item.hasFlag(0x0800)) {
									int tmpx = GameOptions.getLaneWidth(); 
									// Leaves room for five sprite widths, four gaps and 2 px; e.g.
									// lane 200, width 20 and gap 3 give x = 200 - 100 - 12 - 2 =
									// 86.
									tmpx -= (sprite.getWidth() * 5) +
											(sprite.getFrameGap() << 2) + 2;
									sprite.paint(g, tmpx, this.textY + 4, 
											showFocus, false);
								}

								else{
									sprite.paint(g, textX + this.scrollX, 
											this.textY, showFocus, false);
								}
							} else if (item.hasFlag(0x0020)) {
								if (item.hasFlag(0x0004)) {
									sprite.paint(g, this.contentLeft, 
											textY, showFocus, false);
								} else {
									if (item.hasFlag(0x0200)
											&& isFocused) {
										// With 0x0200 the focused sprite is drawn plain first and
										// then again with focus on top.
										sprite.paint(g, 
											this.textX 
											- sprite.getHalfWidth(), 
											this.textY, false, false);
										sprite.paint(g,
											this.textX 
											- sprite.getHalfWidth(),
											this.textY, true, false);
									} else {
										sprite.paint(g, 
											textX 
											- sprite.getHalfWidth(),
											this.textY, showFocus, false);
									}
								}
							} else if (item.hasFlag(0x0040)) {
								if (item.hasFlag(0x0002)) {
									sprite.paint(g,
											g.width / 2
											- (sprite.getStripWidth() / 2),
											lineY
											+ sprite.getHalfHeight(), 
											false, false);
								} else {
									sprite.paint(g, 
											(textX), 
											lineY + sprite.getHalfHeight(), 
											false, false);
								}
							}
						}

						g.setClipping(false);
					}

					// Sprite entries have zero height, so only text lines, markers and similar
					// entries advance the cursor.
					lineY += item.getHeight();
				}
			}
			

				
			// Paint sprite items from itemIds
			for (int i = 0; i < itemIds.size(); i++) {
				// Drawn after the list so they sit on top, including the focus sprite that
				// paintItemText moved.
				AnimatedSprite anim = assetManager.getSprite(
						((Integer) itemIds.elementAt(i)).intValue());

				if (anim != null) {
					anim.drawCentered(g);
				}
			}

			if (true) {
				// When a soft id and the widget both exist, the widget frame replaces the label
				// text, centered half a frame in from a bottom corner.
				if (this.leftSoftId != -1 && this.focusWidget != null) {
					this.focusWidget.frame = this.leftSoftId;
					this.focusWidget.drawAt(g,
							g.width - 
							(this.focusWidget.sequence.getFrameWidth(0, 0) / 2),
							g.height - (this.focusWidget.sequence.getFrameHeight(0, 0) / 2));
				} else if (this.leftLabel != null) {
					g.setColor(0xFFFFFF);
					g.setClip(0, 0, g.width, g.height);

					if (this.rightLabel == null) {
						this.rightLabel = "";
					}

					// Left label sits 4 px from the left edge, one line plus 4 px above the
					// bottom.
					g.drawString(this.leftLabel, 4, 
							g.height - g.getLineHeight() - 4, 
							0);
				}

				if (this.rightSoftId != -1 && this.focusWidget != null) {
					this.focusWidget.frame = this.rightSoftId;
					this.focusWidget.drawAt(g, 
							this.focusWidget.sequence.getFrameWidth(0, 0) / 2,
							g.height - (this.focusWidget.sequence.getFrameHeight(0, 0) / 2));
				} else if (this.rightLabel != null) {
					g.setColor(0xFFFFFF);
					g.setClip(0, 0, g.width, g.height);

					if (this.leftLabel == null) {
						this.leftLabel = "";
					}

					// Right label is right-aligned with a 4 px margin by measuring its width.
					g.drawString(this.rightLabel,
							g.width - g.measureString(this.rightLabel) - 4,
							g.height - g.getLineHeight() - 4,
							Graphics.LEFT);
				}
			}

			// reset clip region to full screen after soft key labels
            g.setClip(0, 0, g.width, g.height);
            // Popup text is drawn last in the body font and text color, outside the band clip.
            if (this.popupText != null) {
            	g.setFont(this.normalFont);
            	g.getFont().setFontIndex(
            			textColor);

            	g.drawString(this.popupText, this.popupX, this.popupY,
            			this.popupAnchor);
            }

			// The down arrow also shows when body content runs past the visible span; e.g. a 170
			// px band at scrollOffset -20 covers 190 px, and a contentTail of 250 turns the arrow
			// on.
			if (contentHeightAbs - this.scrollOffset < this.contentTail) {
				showOutside = true;
			}

			// Default arrow y: the up arrow one sprite height below the band top, the down arrow
			// one sprite height above contentBottom.
			int scrollUpY = topPadding + contentTop + 
					assetManager.getSprite(6).getHeight();
			
			int scrollDownY = contentBottom
					- assetManager.getSprite(7).getHeight();


			if (indicatorX != 0) {
				scrollUpY = indicatorX;
			}
			if (indicatorY != 0) {
				scrollDownY = indicatorY;
			}

			if (showTopIndicator) {
				assetManager.getSprite(6).drawAt(g,
					indicatorOffset, scrollUpY);
			}
			if (showOutside) {
				assetManager.getSprite(7).drawAt(g,
					indicatorOffset, scrollDownY);
			}
			break;
		}
	}

	/**
	 * Renders the text of a single item, choosing the text color from the
	 * focus state and moving the focus sprite next to the focused line.
	 */
	private void paintItemText(ScreenPainter g, boolean isHeader,
			boolean isFooter, int textY, int itemIndex, Object data,
			MenuItem item, AssetCache assetManager) {
		try {
			int x;

			int extraPadding = 0;
			// Same reserve that layoutItems took off the wrap width.
			if (item.hasFlag(0x2000)) {
				extraPadding = getNextSpriteWidth(itemIndex) + 4;
			}

			// 0x0004 left-aligns at contentLeft plus the reserve; other lines are centered by
			// measuring their bytes.
			if (item.hasFlag(0x0004)) {
				x = contentLeft + extraPadding;
			} else {
				x = g.width / 2
						- (g.measureBytes((byte[]) data) / 2);
			}


			boolean drawFocus = false;
			
			// Colors reach the font through setFontIndex; textColor is the default.
			g.getFont().setFontIndex(this.textColor);
			// Only a focused, selectable item with a command gets the highlight color and the
			// focus sprite.
			if (itemIndex == this.focusIndex) {
				if (isSelectable(itemIndex)) {
					drawFocus = ((MenuItem) items
							.elementAt(itemIndex)).command != null;
				}

				if (drawFocus) {
					g.getFont().setFontIndex(this.focusColor);

					if (this.focusId != -1) {
						AnimatedSprite sprite = assetManager
								.getSprite(this.focusId);

						if (sprite != null) {
							// On screen 161 the sprite moves only when its target y exceeds 83;
							// elsewhere it always follows focus.
							if ((this.screenId != 161
									|| textY + g.getLineHeight() / 2
										+ GameOptions.getFocusOffsetY() > 83)) {
								// The sprite sits one image width left of the text start, at the
								// line's vertical middle, with both coordinates shifted by the
								// GameOptions offsets.
								sprite.moveTo((x
										- sprite.image.getWidth()
										+ GameOptions.getFocusOffsetX()),
										(textY + g.getLineHeight() / 2)
										+ GameOptions.getFocusOffsetY());
							}
						}
					}
				}
			} else {
				g.getFont().setFontIndex(
					textColor);
			}


			// Header lines use the role 0 font and dimColor, centered on the screen (anchor 1 is
			// horizontal centering), and leave textX and textY unchanged.
			if (isHeader) {
				if (this.leftFont != null) {
					g.setFont(this.leftFont);
					g.getFont().setFontIndex(
						this.dimColor);
				}


				g.drawBytes((byte[]) data, (g.width / 2), textY, 1);
			} else if (isFooter) {
				// Bits 10 to 17 of the drawBytes result become scrollX; textX and textY record
				// this line for the sprite entry after it.
				this.scrollX = (g.drawBytes((byte[]) data, x, textY, Graphics.LEFT)
						>> 0xA) & 0xFF;
				this.textY = textY;
				this.textX = contentLeft + x;
			}
		} catch (Exception e) {
			// Errors are logged so one bad item does not stop the frame.
			MathUtil.log("error in paintItemText: " + e);
		}
	}

	public final int getFocusIndex() {
		return this.focusIndex;
	}

	/**
	 * Focuses target or the nearest selectable item in the direction of travel, scrolls so the
	 * focus stays visible, and returns the new focus index.
	 */
	public final int moveFocus(int target) {
		int first = -1;
		int last = -1;

		int size = items.size();

		// With an empty list, focus is unchanged and nothing scrolls.
		if (size <= 0) {
			return focusIndex;
		}

		for (int i = 0; i < size; i++) {
			if (isSelectable(i)) {
				if (first == -1) {
					first = i;
				}
				if (i > last) {
					last = i;
				}
			}
		}

		// Past the last selectable item, focus clamps there and scrolls down; before the first, it
		// clamps and the list snaps back to the top.
		boolean paged = target > last || target < first;

		if (paged) {
			if (target > last) {
				target = last;
				scrollBy(true);
			} else {
				target = first;
				scrollBy(false);
				this.scrollOffset = 0;
			}
		}

		boolean isDown = target > focusIndex;

		// While the focused item still needs scrolling to show more of it, a key press only
		// scrolls and focus stays, so long entries are paged through before focus moves on.
		if (isSelectable(focusIndex) && scrollBy(isDown)) {
			return focusIndex;
		}

		try {
			int last1 = 0;
			int increment = 0;

			// Negative targets wrap; e.g. -1 in a list of 6 becomes 5.
			while (target < 0) {
				target += size;
			}

			int i = target % size;

			// Otherwise focus steps in the direction of travel with wraparound, at most size
			// times, and goes back to the previous index if nothing qualifies; e.g. size 6, focus
			// 3, target 4 flagged 0x0001, moving down tries 4 and then 5.
			if (isSelectable(i)) {
				focusIndex = i;
				return focusIndex;
			} else {
				last1 = focusIndex;
				increment = isDown ? 1 : -1;
				int count = 0;
				focusIndex = i;


				while (count < size) {
					count++;

					if (isSelectable(focusIndex)) {
						break;
					}

					focusIndex = (focusIndex + increment + size) % size;
				}

				if (!isSelectable(focusIndex)) {
					focusIndex = last1;
				}
			}

			return focusIndex;
		} finally {
			// Runs after either return, so the final focus is scrolled into view.
			scrollBy(isDown);
		}
	}

	/**
	 * Selectable means inside the list, inside firstSelectable..lastSelectable from the last
	 * layout, and without flag 0x0001; before any layout only index 0 can pass.
	 */
	private boolean isSelectable(int index) {
		if (index < 0 || index >= items.size()) {
			return false;
		}

		if (index < firstSelectable || index > lastSelectable) {
			return false;
		}

		MenuItem item = (MenuItem)items.elementAt(index);

		if (item.hasFlag(0x0001)) {
			return false;
		}

		return true;
	}

	private boolean scrollBy(boolean isDown) {
		final int visibleHeight = 
			((contentBottom) - 
			(topPadding + contentTop)); 
		// A step may cover at most a third of the band height.
		int paddings = visibleHeight / 3;

		MenuItem item;
		int actualItemTop = 0;
		boolean inFooter = false;

		// Sums the heights from the start marker up to the focused item, giving its offset inside
		// the body; without a marker it stays 0.
		for (int i = 0; i < this.focusIndex; i++) {
			item = (MenuItem)items.elementAt(i);

			if (item.content == markerStart) {
				inFooter = true;
			}

			if (inFooter) {
				actualItemTop += item.getHeight();
			}
		}

		item = (MenuItem)items.elementAt(this.focusIndex);

		int offset = 0;

		if (isDown) {
			// Bottom of the focused item on screen plus a 4 px margin, 20 more on screens 161 and
			// 67. E.g. band top 70, item top 150, height 16 and scroll 0 give 240 against
			// contentBottom 210, an offset of -30.
			int end = topPadding + contentTop 
					+ actualItemTop + item.getHeight();
			end += scrollOffset;

			end += 4;

				if (screenId == 161 || screenId == 67) {
					end += 20; 
				}

				if (end > contentBottom) {
					offset = -(end - contentBottom);
				}
		} else {
			// Top of the focused item on screen; above the band top it yields a positive offset.
			int start = topPadding + contentTop;

			start = actualItemTop + start;
			start = start + this.scrollOffset;


				if (screenId == 161 || screenId == 67) {
					start -= 20;
				}

				if (start < topPadding + contentTop) {
					offset = topPadding + contentTop - start;
				}
		}

		// When no scroll is needed, moveFocus may move the focus instead.
		if (offset == 0) {
			return false;
		}

		// without flag 2 the list scrolls at most a third of the view per step
		if ((this.flags & 0x0002) == 0) {
			// E.g. a 140 px band allows 46 px: -30 is applied whole, while -60 becomes
			// scrollOffset - 46.
			if (offset < -paddings) {
				offset =  this.scrollOffset - paddings;
			} else if (offset > paddings) {
				offset = this.scrollOffset + paddings;
			} else {
				offset = this.scrollOffset + offset;
			}
		} else {
			offset = this.scrollOffset + offset;
		}

		int tmpscroll = offset;

		// The result is kept within -contentHeight..0.
		if (tmpscroll > 0) {
			tmpscroll = 0;
		}

		if (tmpscroll < -contentHeight) {
			tmpscroll = -contentHeight;
		}

		this.scrollOffset = tmpscroll;

		// True whenever a non-zero step was computed, even if the clamp leaves scrollOffset as it
		// was.
		return true;
	}

	/**
	 * Returns the command bound to the currently focused item.
	 */
	public final KeyedNode getFocusedCommand() {
		// Focus out of range gives null; a focused item without its own command gives
		// defaultCommand.
		if (focusIndex >= 0 && focusIndex < items.size()) {
			MenuItem item = (MenuItem)items.elementAt(focusIndex);

			if (item.command != null) {
				return item.command;
			}
			return defaultCommand;
		}
		return null;
	}


	public final boolean handleKey(int keyCode) {
		

		if (this.focusIndex >= 0 && this.focusIndex < items.size()) {

			MenuItem item = (MenuItem) this.items.elementAt(this.focusIndex);

			if (item == null) {
				return false;
			}

			return false;
		}

		return false;
	}
	
	
	/**
	 * Bit 0x0001 makes isInteractive true; bit 0x0002 lifts the scroll step limit until the next
	 * layoutItems clears it.
	 */
	public final void addFlags(int f) {
		this.flags = this.flags | f;
	}

	public final boolean isInteractive(int visibleCount) {

		// Only bit 0x0001 decides the result.
		if ((this.flags & 0x0001) > 0) {
			return true;
		}

		return false;
	}

	public final void setLabel(String left, KeyedNode right) {
		this.leftLabel = left;
		this.rightCommand = right;
	}

	public final boolean hasLeftSoft() {
		// Any id from 0 up counts as a left soft graphic.
		if (this.leftSoftId > -1) {
			return true;
		}
		return false;
	}

	public final String getLeftLabel() {
		return this.leftLabel;
	}

	public final void setLeftCommand(int assetId, KeyedNode command) {
		this.rightSoftId = assetId;
		this.leftCommand = command;
	}

	public final void setRightLabel(String text, KeyedNode command) {
		this.rightLabel = text;
		this.leftCommand = command;
	}

	public final void setFocusWidget(AnimatedSprite animSprite) {
		this.focusWidget = animSprite;
	}

	public final void setLeftSoftId(int assetId) {
		this.leftSoftId = assetId;
	}

	public final void setRightSoftId(int assetId) {
		this.rightSoftId = assetId;
	}

	public final void setDefaultGap(int gap) {
		this.lineSpacing = gap;
	}

	public final int getMinHeight() {
		return 0;
	}

	public final void setPopup(String text, int x, int y) {
		this.popupText = text;
		this.popupX = x;
		this.popupY = y;
		// The anchor is reset to top-left on each call.
		this.popupAnchor = Graphics.TOP | Graphics.LEFT;
	}

	public final void setPopupAnchored(String text, int x, int y,
			int anchor) {
		this.setPopup(text, x, y);
		this.popupAnchor = Graphics.HCENTER | Graphics.BOTTOM;
	}

	public final void updateItems(AssetCache assetManager) {
		int numItems = this.itemIds.size();

		for (int i = 0; i < numItems; i++) {
			AnimatedSprite anim = assetManager.getSprite(
					((Integer) this.itemIds.elementAt(i)).intValue());

			if (anim != null) {
				// Advances each registered sprite by its velocity; ids the cache returns null for
				// are skipped.
				anim.applyVelocity();
			}
		}
	}

	public final void setFontLeadings(int left, int normal, int right) {
		// Leading is stored twice: the style fields go to the fonts in bindFonts, and offsets feed
		// itemSize.
		this.leftStyle = left;
		this.normalStyle = normal;
		this.rightStyle = right;

		this.offsets[0] = left;
		this.offsets[1] = normal;
		this.offsets[2] = right;
	}

	public final int itemSize(int visibleLine) {
		// E.g. with slots[1] = 1, fontSizes[1] = 14 and offsets[1] = -2, body lines are 12 px.
		return fontSizes[slots[visibleLine]] + offsets[slots[visibleLine]];
	}

	private WrappedText getFontAt(int visibleLine) {
		return fonts[slots[visibleLine]];
	}

	public final void setTimeout(long timeoutMs) {
		// -1 means no expiry; any other value becomes an absolute deadline, e.g. 5000 gives the
		// current time plus 5000 ms.
		if (timeoutMs == -1) {
			this.expiryTime = -1;
		} else {
			this.expiryTime = System.currentTimeMillis() + timeoutMs;
		}

		this.timeout = timeoutMs;
	}

	public final long getExpiry() {
		return this.expiryTime;
	}

	/**
	 * Releases the active screen while holding the given lock and frees
	 * memory afterwards when a screen was released.
	 */
	public static void clearActiveScreen(Object screen) {
		// The scene is released under the caller's lock; garbage collection runs after the lock is
		// left, and only when something was released.
		boolean needGc = false;

		synchronized (screen) {
			if (activeScreen != null) {
				activeScreen.releaseResources();
				activeScreen = null;
				needGc = true;
			}
		}

		if (needGc) {
			MathUtil.collectGarbage();
		}
	}

	/**
	 * Returns the width of the sprite entry that follows the item at the
	 * specified index, or 0 when there is none.
	 */
	private int getNextSpriteWidth(int index) {
		if (items == null) {
			return 0;
		}

		if (index < 0) {
			return 0;
		}

		// Only the item directly after index counts, and only when it is a sprite entry.
		if (index + 1 >= items.size()) {
			return 0;
		}

		MenuItem item = (MenuItem) items.elementAt(index + 1);
		Object content = item.content;

		if (content instanceof Sprite) {
			Sprite sprite = (Sprite) content;
			int width = sprite.getWidth();
			return width;
		}

		return 0;
	}
}
