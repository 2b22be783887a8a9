/*
 * Lays out and draws a menu made of an optional wrapped text block with an icon, followed by a
 * window of item rows, and moves a selection through those rows from key bits. The first paint
 * call measures the text, fits rows into the given height and caches every size; handleInput does
 * nothing until that has happened. handleInput moves selectedIndex and firstVisible and starts a
 * short animTimer countdown. paint and drawArrows read these to highlight the row, animate the
 * side arrows and show the scroll indicators. updateItemCount must follow any change to items,
 * because wrapping and scrolling use itemCount while row fitting reads items.length.
 */
import app.lookup.Renderable;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable menu: a text, then rows of items (plain, volume bar, on/off switch).
 */
public final class ScrollableMenu implements Renderable {
	/**
	 * Static, so one blink phase is shared by every menu and counts down once per paint of the
	 * blinking item.
	 */
	private static int blinkTimer = 20; //光标闪烁

	/**
	 * 动画更新间隔
	 */
	private int animTimer = 0;

	/**
	 * Menu text as bytes measured and drawn through TextMetrics; null means only item rows are
	 * drawn.
	 */
	public byte[] text;
	public Sprite icon;
	/**
	 * 图标的对齐方式
	 */
	public int iconAlign;

	/**
	 * Extra margin added to the left side of the highlighted frame.
	 */
	public int iconSpacing;

	/**
	 * 菜单边框右侧额外的宽度
	 */
	public int framePadding;

	/**
	 * 文本字体
	 */
	public int font;

	/**
	 * 文本字体的对齐方式
	 */
	public int textAlign;

	/**
	 * 文本对齐方式
	 */
	public int labelAlign;
	/**
	 * Computed once on the first paint, widened to the icon size and grown by one font height per
	 * extra wrapped line.
	 */
	private int textWidth;
	private int textHeight;
	/**
	 * Kind 0 rows hold the label bytes. Kind 1 and 2 rows hold a value byte, then three
	 * length-prefixed strings: label1, label2 and the value text. Each length is a signed byte, so
	 * it must be 0 to 127.
	 */
	public byte[][] items;
	/**
	 * Row index between 0 and itemCount - 1; handleInput wraps it at both ends.
	 */
	public int selectedIndex;
	private int itemCount;
	/**
	 * Index of the first row drawn; handleInput moves it so the selection stays in the window.
	 */
	private int firstVisible;

	/**
	 * 菜单项背后的图标
	 */
	public Sprite secondaryIcon;

	/**
	 * 图标的对齐方式
	 */
	public int secondaryAlign;

	/**
	 * 选项中的字体
	 */
	public int itemFont;

	/**
	 * 选项区域的对齐方式
	 */
	public int valueAlign;

	/**
	 * 菜单项的对齐方式
	 */
	public int itemAlign;
	/**
	 * Per-row kind (0 text, 1 bar, 2 on/off switch); null treats every row as kind 0, and any
	 * other kind has zero height and draws nothing.
	 */
	public byte[] itemKinds;
	public boolean initialized;
	/**
	 * Both are clamped to the width and height passed to the first paint and are not recomputed
	 * later.
	 */
	private int contentWidth;
	private int contentHeight;
	private int maxItemWidth;  //菜单项中的最长
	/**
	 * Pixel height of the visible rows, excluding the text block.
	 */
	private int totalHeight;

	/**
	 * 为1时用左右键代替上下键选择
	 */
	private int layoutMode = 0;
	/**
	 * 小箭头的偏移
	 */
	private int arrowOffset;
	/**
	 * 通过这个开关来控制小箭头移动的方向
	 */
	private int arrowDirection = 1; /*** 小箭头移到的方向通常为一个循环，不断的向左或向右移动  ***/

	/**
	 * 表示可见的行数目
	 */
	public int visibleRows = 0;
	/**
	 * True for the two-tick countdown after an up or down move; they select the pressed frame of
	 * the scroll indicators.
	 */
	public boolean showUp, showDown;

	/**
	 * 是否绘制菜单边框，并用文字画出选项两边的箭头
	 */
	public boolean highlighted;

	/**
	 * Single-byte strings drawn as the side arrows when the menu is highlighted.
	 */
	private byte[] leftArrow = new byte[]{60};

	private byte[] rightArrow = new byte[]{62};

	/**
	 * 控制键是否被按下
	 */
	private boolean rightPressed, leftPressed;
	/**
	 * Number of wrap points, so the text has lineCount + 1 lines; lineBreaks[k] is the byte index
	 * where line k ends.
	 */
	private short lineCount;
	private int[] lineBreaks = new int[3];

	/**
	 * visibleRows 0 lets the first paint choose the row count; a caller may set a smaller positive
	 * value first to cap it.
	 */
	public ScrollableMenu() {
		visibleRows = 0;
		initialized = false;
	}

	/**
	 * Must be called after items is assigned and before input is handled, or wrapping uses a stale
	 * count.
	 */
	public final void updateItemCount() {
		itemCount = items.length;
	}

	/**
	 * 确认键按下并且动画结束后返回true
	 *
	 * @return boolean
	 */
	public final boolean handleInput(int btns) {
		// The result is true only on the call that ends a countdown started with both sides
		// pressed.
		boolean ret = false;

		// On screens wider than 320 the main menu scene switches to the other pair of key bits.
		if (Screen.width > 320) {
			if (Game.subState == 0 && Game.state == Game.SCENE_MENU) {
				layoutMode = 1;
			}
			else {
				layoutMode = 0;
			}
		}

		final int KEY_DOWN = layoutMode == 0 ? 8 : 2;
		final int KEY_UP = layoutMode == 0 ? 4 : 1;
		// Input is ignored until the first paint has measured the layout.
		if (!initialized) {
			return ret;
		}
		// A new key is accepted only when no countdown runs, so each move or confirm locks input
		// for a few calls.
		if (animTimer == 0) {
			// Confirm bit: both sides pressed and three ticks to count down. For example,
			// animTimer goes 3, 2, 1, 0 and the third later call returns true.
			if ( (btns & 0x10) != 0) {
				animTimer = 3;
				leftPressed = true;
				rightPressed = true;
			}
			else if ( (btns & KEY_UP) != 0) {
				selectedIndex--;
				animTimer = 2;
				showUp = true;
				showDown = false;
				if (selectedIndex < 0) {
					//回到最后一项
					selectedIndex = itemCount - 1;
					// Wrapping to the last row shows the final full window.
					firstVisible = itemCount - visibleRows;
				}
			}
			else if ( (btns & KEY_DOWN) != 0) {
				// scroll down
				selectedIndex++;
				animTimer = 2;
				showUp = false;
				showDown = true;
				if (selectedIndex > itemCount - 1) {
					//回到第一项
					selectedIndex = 0;
					firstVisible = 0;
				}
			}

			// With more than two rows, the selection is kept off the first and last visible rows
			// where possible. Example: with visibleRows 4 and firstVisible 0, moving to row 3
			// exceeds 0 + 4 - 2 = 2, so firstVisible becomes 1. The window then stays within
			// itemCount.
			if (visibleRows > 2) {
				if (selectedIndex < firstVisible + 1) {
					firstVisible--; //scrolling up
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				}
				else if (selectedIndex > firstVisible + visibleRows - 2) {
					firstVisible++; //scrolling down
					if (firstVisible + visibleRows > itemCount) {
						firstVisible = itemCount - visibleRows;
					}
				}
			}
			else {
				// With one or two rows, the window starts at the selection, clamped so it does not
				// run past the last item.
				firstVisible = selectedIndex;
				if (firstVisible < 0) {
					firstVisible = 0;
				}
				else if (firstVisible + visibleRows > itemCount) {
					firstVisible = itemCount - visibleRows;
				}
			}
		}
		else {
			// Once the countdown is running, each call spends one tick; at zero, the pressed flags
			// and indicator highlights are cleared.
			animTimer--;
			if (animTimer <= 0) {
				animTimer = 0;
				if (leftPressed) {
					if (rightPressed) {
						ret = true;
					}
				}

				leftPressed = false;
				rightPressed = false;
				showUp = false;
				showDown = false;
			}
		}

		return ret;
	}

	/**
	 * 直接用于屏幕绘图
	 *
	 * @param g Graphics
	 * @param xmin int
	 * @param ymin int
	 * @param width int
	 * @param height int
	 * @param alignments int
	 */
	public final void paint(Graphics g, int xmin, int ymin, int width, int height, int alignments) {
		int x = xmin;
		int y = ymin;

		// Layout runs only once, on the first paint; later calls with another width or height
		// reuse the cached sizes unless initialized is cleared.
		if (!initialized) {

			initialized = true;

			if (text != null) {

				/*** 文本宽度与字体宽度与字体本身有关系  ***/
				textWidth = TextMetrics.stringWidth(font, text);
				textHeight = TextMetrics.fontHeight(font);

				/*** 换行处理  ***/
				lineCount = 0;
				// Word wrap runs only when the whole text is wider than the area. A break is
				// recorded at the last space seen before the span from lineStart overflows, so
				// each later line begins with that space.
				if (textWidth > width) {
					int start = 0;
					int lineStart = 0;
					short lineCounter = 0;
					lineCount = lineCounter;
					for (int i = 0; i < text.length; i++) {

						/*** 超找空格  ***/
						if ( (i == text.length - 1) || text[i] == ' ') {

							/*** 如果一行显示不下了  ***/
							if (TextMetrics.substringWidth(font, text, lineStart, i) > width) {

								/*** 换行数组是否需要扩展  ***/
								if (lineCounter >= lineBreaks.length) {
									// The break array grows one slot at a time, copying the
									// existing break positions.
									int oldLineBreaks[] = lineBreaks;
									int oldCount = lineBreaks.length;

									//扩展数组容量
									lineBreaks = new int[lineCounter + 1];
									for (int j = 0; j < oldCount; j++) {
										lineBreaks[j] = oldLineBreaks[j];
									}
								}

								//记录换行位置
								lineBreaks[lineCounter] = start;

								// 新行的起始位置
								lineStart = start;
								// 换行个数累加
								lineCounter++;
								lineCount = lineCounter;
							}

							// 记录最近的空格位置
							start = i;
						}
					}
				}

				/*** 菜单中的图标计算位置  ***/
				if (icon != null) {
					// The icon and the text share one block, so the block is as large as the
					// bigger of the two.
					textWidth = Math.max(textWidth, icon.width);
					textHeight = Math.max(textHeight, icon.height);
				}

				//记录文本在屏幕上的高度
				if (lineCount > 0) {
					textHeight += TextMetrics.fontHeight(font) * lineCount;
				}

			}

			/*** 处理菜单框没有设置高度时  ***/
			int pageHeight = height;
			int visibleHeight = 0;
			int visibleRows = 0;
			int maxItemWidth = 0;
			int gap = 0;
			// Rows are fitted from firstVisible until the next one would overflow height. An item
			// reporting -1 takes the rest of the space. The local visibleRows counts the rows
			// fitted from firstVisible.
			for (int i = firstVisible; i < items.length; i++) {
				// handle variable-height items
				int h = itemHeight(i); // this accounts for fonts and icons
				if (h == -1) {
					h = pageHeight - visibleHeight; // 高度未知时占满剩余空间
				}
				if (visibleHeight + h > pageHeight) {
					break;
				}
				visibleHeight += h;
				maxItemWidth = Math.max(maxItemWidth, itemWidth(i));
				visibleRows = i + 1 - firstVisible;
			}

			// gap is always 0, so this stores the widest fitted row.
			this.maxItemWidth = maxItemWidth - gap;
			totalHeight = visibleHeight;

			// A caller-set row count is only lowered to what fits; it is never raised. When it is
			// lowered, the height is re-summed over just those rows.
			if (this.visibleRows == 0) {
				this.visibleRows = visibleRows;
			}
			else {
				this.visibleRows = Math.min(this.visibleRows, visibleRows);
				visibleHeight = 0;
				for (int i = firstVisible; i < firstVisible + this.visibleRows; i++) {
					visibleHeight += itemHeight(i);
				}
				totalHeight = visibleHeight;
			}
			// At least one row is always drawn, even if none fits.
			if (this.visibleRows < 1) {
				this.visibleRows = 1;
			}

			if (lineCount > 0) {
				contentHeight += TextMetrics.fontHeight(font) * lineCount;
			}

			// Content size is the wider of the text and the item column, and the text height plus
			// the rows, clipped to the area.
			contentWidth = Math.max(textWidth, this.maxItemWidth);
			contentHeight = textHeight + totalHeight;

			//当菜单的内容超过给定的区域时，就设置为区域的大小
			contentWidth = Math.min(width, contentWidth);
			contentHeight = Math.min(height, contentHeight);
		}

		// defines boundary coordinates
		// horizontal
		if ( (alignments & 1) != 0) {
			// Alignment bits: 1 centres and 2 treats xmin as the right edge; 4 centres and 8
			// treats ymin as the bottom edge.
			x += (width - contentWidth) >> 1;
		}
		else if ( (alignments & 2) != 0) {
			x -= contentWidth;
		}
		// vertical
		if ( (alignments & 4) != 0) {
			y += (height - contentHeight) >> 1;
		}
		else if ( (alignments & 8) != 0) {
			y -= contentHeight;
		}
		// Top-left of the content box, kept for the item column and the scroll indicators after x
		// and y are moved.
		int touchX = x;
		int touchY = y;
		if (highlighted) {

			//当APPEAR的时候，定位菜单
			int menuframex0, menuframey0, menuframex1, menuframey1;
			// The frame extends 15 pixels beyond the content on each side, plus iconSpacing on the
			// left and framePadding on the right.
			menuframex0 = x - 15 - iconSpacing;
			menuframex1 = menuframex0 + contentWidth + 15 * 2 + iconSpacing + framePadding;
			menuframey0 = y - 15;
			menuframey1 = menuframey0 + contentHeight + 15 * 2;

			// Records the frame top for other code when Game asks for it.
			if (Game.trackMenuFrame) {
				Game.menuFrameY = menuframey0;
			}
			Game.drawMenuFrame(g, menuframex0, menuframey0, menuframex1 - menuframex0, menuframey1 - menuframey0);
		}

		// display text, line-by-line
		if (text != null) {
			// handle horizontal text alignment
			if ( (textAlign & 1) != 0) {
				// textAlign places the text block within contentWidth; this shifted x is the base
				// for both the icon and the label.
				x += (contentWidth - textWidth) >> 1;
			}
			else if ( (textAlign & 2) != 0) {
				x += contentWidth - textWidth;
			}
			int alignX = x, alignY = y, anchorPoint = 0;
			if (icon != null) {
				// iconAlign places the icon inside the textWidth by textHeight block with the same
				// bit meanings.
				if ( (iconAlign & 1) != 0) {
					alignX += (textWidth - icon.width) >> 1;
				}
				else if ( (iconAlign & 2) != 0) {
					alignX += textWidth - icon.width;
				}
				if ( (iconAlign & 4) != 0) {
					alignY += (textHeight - icon.height) >> 1;
				}
				else if ( (iconAlign & 8) != 0) {
					alignY += textHeight - icon.height;
				}
				icon.drawWithAnchor(g, alignX, alignY, Graphics.LEFT | Graphics.TOP);
			}

			alignX = x;
			alignY = y;
			anchorPoint = 0;
			// labelAlign picks both an offset into the block and the matching Graphics anchor, so
			// the text lands centred or right-aligned at that point.
			if ( (labelAlign & 1) != 0) {
				alignX += textWidth >> 1;
				anchorPoint = Graphics.HCENTER;
			}
			else if ( (labelAlign & 2) != 0) {
				alignX += textWidth;
				anchorPoint = Graphics.RIGHT;
			}
			if ( (labelAlign & 4) != 0) {
				alignY += textHeight >> 1;
				anchorPoint |= Graphics.VCENTER;
				if (icon != null) {
					alignY--;
				}
			}
			else if ( (labelAlign & 8) != 0) {
				alignY += textHeight;
				anchorPoint |= Graphics.BOTTOM;
			}

			//文本分为多行时
			if (lineCount > 0) {
				// Each line runs from the previous break to the next; the last line runs from the
				// final break to the end of the text.
				int index = 0;
				for (int i = 0; i < lineCount; i++) {
					// Each line is drawn one font height below the one before it, the first at
					// alignY.
					TextMetrics.drawSubstring(font, g, text, index, lineBreaks[i], alignX, alignY + TextMetrics.fontHeight(font) * i, anchorPoint);
					index = lineBreaks[i];
				}
				TextMetrics.drawSubstring(font, g, text, index, text.length, alignX, alignY + TextMetrics.fontHeight(font) * lineCount, anchorPoint);
			}
			else {
				TextMetrics.drawString(font, g, text, alignX, alignY, anchorPoint);
			}

			// Item rows start below the whole text block, including its wrapped lines and icon
			// height.
			y += textHeight;
		}

		// display items, line-by-line
		// handle horizontal item alignment
		x = touchX;
		// valueAlign places the item column, maxItemWidth wide, inside contentWidth.
		if ( (valueAlign & 1) != 0) {
			x += (contentWidth - maxItemWidth) >> 1;
		}
		else if ( (valueAlign & 2) != 0) {
			x += contentWidth - maxItemWidth;
		}

		int startX = 0;
		int labelAlign = 0;

		// posY walks down the rows; kind 0 rows advance by itemHeight, while kind 1 and 2 rows
		// advance by a fixed 30, or 50 on screens wider than 320.
		for (int i = firstVisible, posY = y, posX = x; i < firstVisible + visibleRows; i++) {
			int startY = posY;
			int rowHeight = itemHeight(i);
			// The selected row of a highlighted menu on a narrow screen is drawn in font 3. The
			// saved font is restored at the end of each pass, and the row height was already
			// measured in the normal font.
			int currFont = itemFont;
			if (highlighted && i == selectedIndex && Screen.width <= 320) {
				itemFont = 3;
			}
			byte kind = (itemKinds == null ? 0 : itemKinds[i]);

			if (kind == 0) {
				boolean selected = i == selectedIndex;

				// The secondary icon is drawn behind the label, placed in the maxItemWidth by
				// rowHeight cell by secondaryAlign.
				if (secondaryIcon != null) {
					startX = posX;
					if ( (secondaryAlign & 1) != 0) {
						startX += (maxItemWidth - secondaryIcon.width) >> 1;
					}
					else if ( (secondaryAlign & 2) != 0) {
						startX += maxItemWidth - secondaryIcon.width;
					}
					if ( (secondaryAlign & 4) != 0) {
						startY += (rowHeight - secondaryIcon.height) >> 1;
					}
					else if ( (secondaryAlign & 8) != 0) {
						startY += rowHeight - secondaryIcon.height;
					}
					secondaryIcon.drawWithAnchor(g, startX, startY, Graphics.LEFT | Graphics.TOP);
				}

				int arrowStartX = 0;
				int arrowStartX2 = 0;
				x = posX;
				y = posY;
				// The arrow ends bracket the drawn label: its left and right edges for the current
				// alignment.
				arrowStartX2 = x + TextMetrics.stringWidth(itemFont, items[i]);
				arrowStartX = x;
				labelAlign = 0;
				if ( (itemAlign & 1) != 0) {
					x += maxItemWidth >> 1;
					labelAlign = Graphics.HCENTER;
					int itemWidth = TextMetrics.stringWidth(itemFont, items[i]);
					arrowStartX = x - (itemWidth >> 1);
					arrowStartX2 = x + (itemWidth >> 1);
				}
				else if ( (itemAlign & 2) != 0) {
					x += maxItemWidth;
					labelAlign = Graphics.RIGHT;
					arrowStartX = x - TextMetrics.stringWidth(itemFont, items[i]);
					arrowStartX2 = x;
				}
				if ( (itemAlign & 4) != 0) {
					y += rowHeight >> 1;
					// 有图标时上移1像素
					if (secondaryIcon != null) {
						y--;
					}
					labelAlign |= Graphics.VCENTER;
				}
				else if ( (itemAlign & 8) != 0) {
					y += rowHeight;
					labelAlign |= Graphics.BOTTOM;
				}
				// This item blinks only when it is the same array object as getText(TEXT_PLAY), not an
				// equal copy. It is drawn for 10 of every 20 frames.
				if (Game.blinkHighlight && items[i] == Game.getText(Game.TEXT_PLAY)) {
					// Blinking advances only while this item is painted; the timer is reset to 20
					// when it reaches 0.
					if (--blinkTimer <= 10 || blinkTimer > 20) {
					}
					else {
						TextMetrics.drawString(itemFont, g, items[i], x, y, labelAlign);
					}
					if (blinkTimer <= 0) {
						blinkTimer = 20;
					}
				}
				else {
					TextMetrics.drawString(itemFont, g, items[i], x, y, labelAlign);
				}

				if (selected) {
					drawArrows(g, arrowStartX, arrowStartX2, y);
				}
				posY += rowHeight;
			}
			else if (kind == 1) {
				boolean selected = i == selectedIndex;
				{
					x = posX;
					y = startY;

					// Bar value as a percentage of the bar width; 0 or less draws an empty frame.
					int barBase = items[i][0];
					int labelWidth = itemWidth(i);
					int barWWidth;
					int labelHeight;
					int barWHeight = 5;
					int barPadding = 2;
					int xPadding = 2;
					int arrowStartX = 0, arrowStartX2 = 0;
					int arrowY;
					int sizeTmp = items[i][1];
					byte[] itemLabel1 = new byte[sizeTmp];
					System.arraycopy(items[i], 2, itemLabel1, 0, sizeTmp);
					int sizeIdx = 2 + sizeTmp;

					sizeTmp = items[i][sizeIdx++];
					byte[] itemLabel2 = new byte[sizeTmp];
					System.arraycopy(items[i], sizeIdx, itemLabel2, 0, sizeTmp);
					sizeIdx += sizeTmp;

					sizeTmp = items[i][sizeIdx++];
					byte[] itemValue = new byte[sizeTmp];
					System.arraycopy(items[i], sizeIdx, itemValue, 0, sizeTmp);

					// The row is centred in the column using itemWidth. Label1 and 2 pixels sit
					// before the bar and label2 and 2 pixels after it, so the bar width equals
					// itemWidth's mWidth. For example, a 240-pixel screen gives an 80-pixel bar.
					int barStartX = x + (maxItemWidth - labelWidth) / 2;
					barStartX += TextMetrics.stringWidth(itemFont, itemLabel1) + barPadding;

					int barStartX2 = x + (maxItemWidth - labelWidth) / 2 + labelWidth;
					barStartX2 += -TextMetrics.stringWidth(itemFont, itemLabel2) - barPadding;
					barWWidth = barStartX2 - barStartX;
					int v = TextMetrics.stringWidth(itemFont, itemValue);
					int h = TextMetrics.fontHeight(itemFont);
					// Line one shows the value text at the bar's left edge, and the arrows bracket
					// it. Line two, one pixel below, holds label1, the bar and label2.
					TextMetrics.drawString(itemFont, g, itemValue, barStartX, startY, Graphics.LEFT | Graphics.TOP);
					arrowStartX = barStartX;
					arrowStartX2 = barStartX + v;
					// y pos of middle of the value text
					arrowY = startY + (h >> 1);
					labelHeight = TextMetrics.fontHeight(itemFont);
					TextMetrics.drawString(itemFont, g, itemLabel1, barStartX - xPadding - TextMetrics.stringWidth(itemFont, itemLabel1), startY + labelHeight + 1, Graphics.LEFT | Graphics.TOP);
					TextMetrics.drawString(itemFont, g, itemLabel2, barStartX + barWWidth + barPadding, startY + labelHeight + 1, Graphics.LEFT | Graphics.TOP);
					y = startY + labelHeight + 1;

					/*** 中心对齐bar  ***/
					y = y + ((TextMetrics.fontHeight(itemFont) - barWHeight) >> 1);
					drawFrame(g, barStartX, y, barWWidth, barWHeight);
					/*** 条状图  ***/
					if (barBase > 0) {
						// The fill covers barBase percent of the inside minus one pixel. Example:
						// an 80-pixel bar at 50 gives 39, drawn from x+1 to x+39 as three
						// one-pixel lines.
						int barWidth = barWWidth * barBase / 100 - 1;
						x = barStartX;
						g.setColor(0xFF7600);
						g.drawLine(x + 1, y + 1, x + barWidth, y + 1);
						g.drawLine(x + 1, y + 3, x + barWidth, y + 3);
						g.setColor(0xFFD400);
						g.drawLine(x + 1, y + 2, x + barWidth, y + 2);
					}

					if (selected) {
						drawArrows(g, arrowStartX, arrowStartX2, arrowY);
					}
					posY += (Screen.width > 320 ? 20 : 0) + 30;
				}
			}
			else if (kind == 2) {
				boolean selected = i == selectedIndex;
				{
					x = posX;
					y = startY;

					// Any nonzero first byte means on.
					boolean on = items[i][0] != 0;
					int labelHeight;
					int barWHeight = 8;
					int x2 = 20;
					int arrowStartX = 0, arrowStartX2 = 0;
					int arrowY;
					int sizeTmp = items[i][1];
					byte[] itemLabel1 = new byte[sizeTmp];
					System.arraycopy(items[i], 2, itemLabel1, 0, sizeTmp);
					int sizeIdx = 2 + sizeTmp;

					sizeTmp = items[i][sizeIdx++];
					byte[] itemLabel2 = new byte[sizeTmp];
					System.arraycopy(items[i], sizeIdx, itemLabel2, 0, sizeTmp);
					sizeIdx += sizeTmp;

					sizeTmp = items[i][sizeIdx++];
					byte[] itemValue = new byte[sizeTmp];
					System.arraycopy(items[i], sizeIdx, itemValue, 0, sizeTmp);

					int v = TextMetrics.stringWidth(itemFont, itemValue);
					int h = TextMetrics.fontHeight(itemFont);

					// Line one is the value text centred in the column, with the arrows around it.
					TextMetrics.drawString(itemFont, g, itemValue, x + (maxItemWidth >> 1), startY, Graphics.HCENTER | Graphics.TOP);
					arrowStartX = x + (maxItemWidth >> 1) - (v >> 1);
					arrowStartX2 = x + (maxItemWidth >> 1) + (v >> 1);
					arrowY = startY + (h >> 1);

					// The second line is centred as label1, 2 pixels, a 20-pixel box, 2 pixels and
					// label2, giving the 24-pixel constant.
					int barStartX = x + ((maxItemWidth - (24 + TextMetrics.stringWidth(itemFont, itemLabel1) + TextMetrics.stringWidth(itemFont, itemLabel2))) >> 1);
					labelHeight = TextMetrics.fontHeight(itemFont);
					TextMetrics.drawString(itemFont, g, itemLabel1, barStartX, startY + labelHeight + 1, Graphics.LEFT | Graphics.TOP);
					barStartX += TextMetrics.stringWidth(itemFont, itemLabel1) + 2;
					y = startY + labelHeight + 1;
					/*** 中心对齐bar  ***/
					y = y + ((TextMetrics.fontHeight(itemFont) - 5) >> 1);
					drawFrame(g, barStartX, y, x2, barWHeight);
					/*** 方框  ***/
					if (on) {
						// The 14-pixel knob sits at the right end of the box when on and at its
						// left edge when off.
						x = barStartX + x2 - 14;
					}
					else {
						x = barStartX + 1;
					}

					if (Game.uiSprite != null) {
						Game.uiSprite.drawRegion(g, 24, 37, 14, 7, x, y + 1, Graphics.LEFT | Graphics.TOP);
					}
					barStartX += x2 + 2;
					TextMetrics.drawString(itemFont, g, itemLabel2, barStartX, startY + labelHeight + 1, Graphics.LEFT | Graphics.TOP);
					if (selected) {
						drawArrows(g, arrowStartX, arrowStartX2, arrowY);
					}
					posY += (Screen.width > 320 ? 20 : 0) + 30;
				}
			}

			// restore item font
			itemFont = currFont;
		}

		// draws arrow indicators: up and down, if necessary
		if (visibleRows < itemCount && Screen.width <= 320) {
			// On narrow screens with hidden rows, up and down markers are drawn above and below
			// the content. The second sprite row is used while the last move in that direction is
			// still counting down.
			int frameY = 0;
			if (showUp) {
				frameY = 11;
			}
			if (Game.uiSprite != null) {
				Game.uiSprite.drawRegion(g, 11, frameY, 11, 11, xmin + (width >> 1), touchY, Graphics.HCENTER | Graphics.BOTTOM);
			}

			frameY = 0;
			if (showDown) {
				frameY = 11;
			}
			if (Game.uiSprite != null) {
				Game.uiSprite.drawRegion(g, 22, frameY, 11, 11, xmin + (width >> 1), touchY + contentHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * 在滚动菜单选项的左右两边画上箭头
	 * @param g Graphics
	 * @param startX int
	 * @param startX2 int
	 * @param startY int
	 */
	private void drawArrows(Graphics g, int startX, int startX2, int startY) {
		// The arrow offset swings between 0 and 5, one pixel per call, and only when no countdown
		// runs, so the arrows hold still while a key is animating.
		if (animTimer <= 0) {
			if (arrowDirection == 1) {
				arrowOffset++;
				if (arrowOffset >= 5) {
					arrowDirection = -1;
				}
			}
			else if (arrowDirection == -1) {
				arrowOffset--;
				if (arrowOffset <= 0) {
					arrowDirection = 1;
				}
			}
		}
		// A pressed side is drawn in font 3, or from the second sprite row when the menu is not
		// highlighted.
		int currFont1 = itemFont;
		int currFont2 = itemFont;
		if (leftPressed) {
			currFont1 = 3;
		}
		if (rightPressed) {
			currFont2 = 3;
		}
		// Highlighted menus draw the arrows as text; otherwise they are 11 by 11 sprite regions,
		// with the right one 3 pixels further out.
		if (highlighted) {
			TextMetrics.drawString(currFont1, g, leftArrow, startX - arrowOffset, startY, Graphics.RIGHT | Graphics.VCENTER);
			TextMetrics.drawString(currFont2, g, rightArrow, startX2 + arrowOffset, startY, Graphics.LEFT | Graphics.VCENTER);
		}
		else
		{
			if (Game.uiSprite != null) {
				if (leftPressed) {
					Game.uiSprite.drawRegion(g, 0, 11, 11, 11, startX - arrowOffset, startY, Graphics.RIGHT | Graphics.VCENTER);
				}
				else {
					Game.uiSprite.drawRegion(g, 0, 0, 11, 11, startX - arrowOffset, startY, Graphics.RIGHT | Graphics.VCENTER);
				}
				if (rightPressed) {
					Game.uiSprite.drawRegion(g, 33, 11, 11, 11, startX2 + arrowOffset + 3, startY, Graphics.LEFT | Graphics.VCENTER);
				}
				else {
					Game.uiSprite.drawRegion(g, 33, 0, 11, 11, startX2 + arrowOffset + 3, startY, Graphics.LEFT | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * 因为可能会出现变长的item
	 * @param item int
	 * @return int
	 */
	private final int itemHeight(int item) {
		// Kind 1 and 2 rows use one font line for the value and one for labels and the bar, plus a
		// 1-pixel gap. For example, a 12-pixel font gives 1 + 12 + 12 = 25.
		int retval = 0;

		byte kind = (itemKinds == null ? 0 : itemKinds[item]);

		if (kind == 0) {
			retval = TextMetrics.fontHeight(itemFont);
			if (secondaryIcon != null) {
				retval = Math.max(retval, secondaryIcon.height);
			}
		}
		else if (kind == 1) { //bar
			retval = 1 + TextMetrics.fontHeight(itemFont) + Math.max(TextMetrics.fontHeight(itemFont), 5);
		}
		else if (kind == 2) { //checkbox
			retval = 1 + TextMetrics.fontHeight(itemFont) + Math.max(TextMetrics.fontHeight(itemFont), 5);
		}
		return retval;
	}

	/**
	 * 菜单选项的的宽度
	 * @param item int
	 * @return int
	 */
	private final int itemWidth(int item) {
		int retval = 0;
		int iconIndex = 0;
		int mWidth = 0;

		byte kind = (itemKinds == null ? 0 : itemKinds[item]);

		if (kind == 0) {
			// Kind 0 adds 10 pixels to the label width, leaving room for the side arrows.
			retval = 10 + TextMetrics.stringWidth(itemFont, items[item]);
			if (secondaryIcon != null) {
				retval = Math.max(retval, secondaryIcon.width);
			}
		}
		else if (kind == 1) { //bar
			// The bar is a third of the screen width, capped at 100 pixels. The row width adds the
			// two 2-pixel gaps and both label widths.
			mWidth = Math.min(Screen.width / 3, 100);

			iconIndex = 0;
			byte[] itemLabel1 = new byte[items[item][1]];
			System.arraycopy(items[item], 2, itemLabel1, 0, itemLabel1.length);
			iconIndex = 2 + itemLabel1.length;

			byte[] itemLabel2 = new byte[items[item][iconIndex++]];
			System.arraycopy(items[item], iconIndex, itemLabel2, 0, itemLabel2.length);
			iconIndex += itemLabel2.length;

			byte[] itemValue = new byte[items[item][iconIndex++]];
			System.arraycopy(items[item], iconIndex, itemValue, 0, itemValue.length);
			retval = mWidth + 2 + 2 + TextMetrics.stringWidth(itemFont, itemLabel1) + TextMetrics.stringWidth(itemFont, itemLabel2);
		}
		else if (kind == 2) { //checkbox
			iconIndex = 0;
			byte[] itemLabel1 = new byte[items[item][1]];
			System.arraycopy(items[item], 2, itemLabel1, 0, itemLabel1.length);
			iconIndex = 2 + itemLabel1.length;

			byte[] itemLabel2 = new byte[items[item][iconIndex++]];
			System.arraycopy(items[item], iconIndex, itemLabel2, 0, itemLabel2.length);
			iconIndex += itemLabel2.length;

			byte[] itemValue = new byte[items[item][iconIndex++]];
			System.arraycopy(items[item], iconIndex, itemValue, 0, itemValue.length);
			// The switch row must fit both the label-and-box line and the value text plus 30
			// pixels, whichever is wider.
			retval = 24 + TextMetrics.stringWidth(itemFont, itemLabel1) + TextMetrics.stringWidth(itemFont, itemLabel2);
			retval = Math.max(retval, 30 + TextMetrics.stringWidth(itemFont, itemValue));
		}
		return retval;
	}

	/**
	 * 绘制FRAME
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @param width int
	 * @param height int
	 */
	private static final void drawFrame(Graphics g, int x, int y, int width, int height) {

		// The frame is filled black with a dark top and left edge and a light right and bottom
		// edge. The edge lines sit at x+width and y+height, so the frame covers width+1 by
		// height+1 pixels.
		g.setColor(0x00);
		g.fillRect(x, y, width, height);
		// top and left edges
		g.setColor(0x74330B);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);
		// right and bottom edges
		g.setColor(0xCD984C);
		g.drawLine(x + width, y + 1, x + width, y + height - 1);
		g.drawLine(x + 1, y + height, x + width - 1, y + height);
	}

	/**
	 * Drops the text, icons and rows; items must be set again before the next paint or
	 * handleInput.
	 */
	public final void release() {
		itemKinds = null;
		text = null;
		if (icon != null) {
			icon = null;
		}
		items = null;
		if (secondaryIcon != null) {
			secondaryIcon = null;
		}
	}

	/**
	 * f=true marks the confirm side (rightPressed), so handleInput returns true when the 3-tick
	 * animation ends. f=false highlights only the left arrow and returns nothing.
	 */
	public final void setPressed(boolean f) {
		// Starts the same three-tick countdown as the confirm key, highlighting the left arrow
		// and, when f is true, the right one too.
		animTimer = 3;
		leftPressed = true;
		rightPressed = f;

	}

}
