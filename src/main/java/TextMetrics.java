import java.io.InputStream;

import app.lookup.Renderable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts for font ids 0 to 3. Each font has a sheet image and a baseline. It also has a
 * glyph table of {x, y, width, height} rows and a 256-entry table mapping a character to its glyph
 * row.
 */
public final class TextMetrics
    implements Renderable
{
    /**
     * "small" does not end with "no_lowercase", so this is always 0 and uppercase conversion is
     * off.
     */
    private static int upperCaseMode =
	"small".endsWith("no_lowercase") ? 1 : 0;

    private static Image[] fontImages;

    private static int[] fontBaselines;

    private static int[][][] glyphTable;

    private static int[][] charIndex;

    public static void initFonts(int fontcount) {
	// Sized for four fonts whatever fontcount is. loadFontImage fills each slot.
	TextMetrics.fontBaselines = new int[4];
	TextMetrics.fontImages = new Image[4];

	charIndex = new int[4][256];
	glyphTable = new int[4][][];
    }

    public static void drawString(int fontId,
			      Graphics gd,
			      byte[] text,
			      int x,
			      int y,
			      int direction)
    {
	// Font 2 is drawn with font 0
	if (fontId == 2)
	    fontId = 0;

	{
	    // Parse through the string printing the selected character
	    int l = 0;
	    int c;
	    int sx = 0;
	    int sy = 0;
	    int srcWidth = 0;

	    c = 0;
	    int tHeight = 0;
	    int clipX = 0;
	    int clipY = 0;

	    if (text != null) {
		clipX = gd.getClipX();
		clipY = gd.getClipY();
		int clipWidth = gd.getClipWidth();
		int clipHeight = gd.getClipHeight();

		// Anchors shift the start point. HCENTER moves it by half the measured width (41 pixels
		// gives 20) and RIGHT by the whole width. VCENTER moves it by half the baseline and BOTTOM
		// by the full baseline.
		if ((direction & Graphics.HCENTER) != 0) {
		    x -= (stringWidth(fontId, text) >> 1);
		} else if ((direction & Graphics.RIGHT) != 0) {
		    x -= stringWidth(fontId, text);
		}
		if ((direction & Graphics.VCENTER) != 0) {
		    y -= (fontBaselines[fontId] >> 1);
		} else if ((direction & Graphics.BOTTOM) != 0) {
		    y -= fontBaselines[fontId];
		}

		for (int i = 0, len = text.length; i < len; i += l) {
		    int uniValue = 0;
		    c = 0;

		    // Decodes one UTF-8 character, with the lead byte setting its length. For example, C3
		    // A9 gives (0x03 << 6) | 0x29 = 233. A sequence cut off at the end of the array
		    // throws. A code point above 255 falls outside charIndex and also throws.
		    if ((c = (text[i] & 0xFF)) < 0x80) {
			uniValue = text[i];
			l = 1;
		    } else if (c < 0xE0) {
			uniValue = (text[i] & 0x1F) << 6;
			uniValue |= (text[i + 1] & 0x3F);
			l = 2;
		    } else if (c < 0xF0) {
			uniValue = (text[i] & 0x0F) << 12;
			uniValue |= ((text[i + 1] & 0x3F) << 6);
			uniValue |= (text[i + 2] & 0x3F);
			l = 3;
		    } else {
			uniValue = (text[i] & 0x07) << 18;
			uniValue |= ((text[i + 1] & 0x3F) << 12);
			uniValue |= ((text[i + 2] & 0x3F) << 6);
			uniValue |= (text[i + 3] & 0x3F);
			l = 4;
		    }

		    /*
		     * Spaces advance by 3 pixels, a leading space is skipped
		     */
		    if ((uniValue == 32) && (i > 0)) {
			// Only a space at index 0 is skipped. A space anywhere else advances 3 pixels and
			// draws nothing.
			x += 3;
		    } else if ((uniValue != 32) || (i != 0)) {

			// make uppercase if needed
			if (upperCaseMode == 1)
			    uniValue = toUpperCaseChar(uniValue);

			// Get the position of the character inside the
			// spriteSheet
			c = charIndex[fontId][uniValue];
			sx = glyphTable[fontId][c][0];
			sy = glyphTable[fontId][c][1];
			srcWidth = glyphTable[fontId][c][2];
			tHeight = glyphTable[fontId][c][3];

			// A glyph at the sheet's left edge gets one extra pixel before it. Each glyph advances
			// by its width minus 1, so neighbours share a column. For example, widths 6 and 5
			// starting at 10 draw at 10 and 15.
			if (sx == 0)
			    x++;

			// Special case: draw the glyph of '!' rotated by 180
			// degrees
			if ((text[i] == (byte) 0xc3)
				&& (text[i + 1] == (byte) 0x82)) {

			    // Reading text[i + 1] is in range because lead byte 0xC3 already took the
			    // two-byte branch. Transform 3 is Sprite.TRANS_ROT180.
			    c = charIndex[fontId][33];
			    int srcX = glyphTable[fontId][c][0];
			    int srcY = glyphTable[fontId][c][1];
			    srcWidth = glyphTable[fontId][c][2];
			    int height = glyphTable[fontId][c][3];

			    Image img = Image.createImage(fontImages[fontId],
				    srcX,
				    srcY,
				    srcWidth,
				    height,
				    3);

			    try {
				int[] rgbData = new int[srcWidth * height];
				img.getRGB(rgbData,
					0,
					srcWidth,
					0,
					0,
					srcWidth,
					height);

				// Pixels of exactly 0xFF390000 become fully transparent, since drawRGB is called
				// with alpha processing on.
				for (int m = 0; m < rgbData.length; m++) {
				    if (rgbData[m] == 0xFF390000)
					rgbData[m] = 0x00000000;
				}

				gd.drawRGB(rgbData,
					0,
					srcWidth,
					x,
					y - srcY,
					srcWidth,
					height,
					true);

			    } catch (Exception ex) {
				ex.printStackTrace();
			    }

			} else
			// Special case: draw the glyph of '?' rotated by 180
			// degrees
			if ((text[i] == (byte) 0xc3)
				&& (text[i + 1] == (byte) 0xbf)) {

			    c = charIndex[fontId][63];
			    int srcX = glyphTable[fontId][c][0];
			    int srcY = glyphTable[fontId][c][1];
			    srcWidth = glyphTable[fontId][c][2];

			    int height = glyphTable[fontId][c][3];

			    Image img = Image.createImage(fontImages[fontId],
				    srcX,
				    srcY,
				    srcWidth,
				    height,
				    3);

			    try {
				int[] rgbData = new int[srcWidth * height];

				img.getRGB(rgbData,
					0,
					srcWidth,
					0,
					0,
					srcWidth,
					height);

				for (int m = 0; m < rgbData.length; m++) {
				    if (rgbData[m] == 0xFF390000)

				    {
					rgbData[m] = 0x00000000;
				    }
				}

				gd.drawRGB(rgbData,
					0,
					srcWidth,
					x,
					y - srcY,
					srcWidth,
					height,
					true);
			    } catch (Exception ex) {
				ex.printStackTrace();
			    }
			} else {

			    // Clips to the glyph cell, then draws the whole sheet offset by the glyph's
			    // position so only that glyph shows. The caller's clip is restored after the loop.
			    gd.setClip(x, y, srcWidth, tHeight);
			    gd.drawImage(fontImages[fontId], x - sx, y - sy, 0);
			}
			x += srcWidth - 1;
		    }
		}
		gd.setClip(clipX, clipY, clipWidth, clipHeight);
	    }

	}
    }

    /**
     * Sums the same per-glyph advance the drawing loop uses. That is 3 for a space, otherwise
     * width minus 1, plus 1 for a glyph at the sheet's left edge.
     */
    public static int stringWidth(int fontId, byte[] text) {

	// Sum the widths of the characters
	int length = 0;
	int l = 0;
	int bc = 0;

	int sx = 0;
	int srcWidth = 0;

	int len = text.length;
	for (int i = 0; i < len; i += l) {
	    int uniValue = 0;
	    if ((bc = (text[i] & 0xFF)) < 0x80) {
		uniValue = text[i];
		l = 1;
	    } else if (bc < 0xE0) {
		uniValue = (text[i] & 0x1F) << 6;
		uniValue |= (text[i + 1] & 0x3F);
		l = 2;
	    } else if (bc < 0xF0) {
		uniValue = (text[i] & 0x0F) << 12;
		uniValue |= ((text[i + 1] & 0x3F) << 6);
		uniValue |= (text[i + 2] & 0x3F);
		l = 3;
	    } else {
		uniValue = (text[i] & 0x07) << 18;
		uniValue |= ((text[i + 1] & 0x3F) << 12);
		uniValue |= ((text[i + 2] & 0x3F) << 6);
		uniValue |= (text[i + 3] & 0x3F);
		l = 4;
	    }

	    // Spaces are 3 pixels wide
	    if (uniValue == 32) {
		length += 3;
	    } else {
		if (uniValue < 0)
		    uniValue += 256;

		// make uppercase if needed
		if (upperCaseMode == 1) {
		    uniValue = toUpperCaseChar(uniValue);
		}

		// Get the position of the character inside the
		// spriteSheet
		int c = charIndex[fontId][uniValue];

		sx = glyphTable[fontId][c][0];
		srcWidth = glyphTable[fontId][c][2];
		if (sx == 0)
		    length++;
		length += srcWidth - 1;
	    }
	}
	return length;
    }

    public static int fontHeight(int fontId) {
	return fontBaselines[fontId];
    }

    /**
     * Width of the single character at pos: 3 for a space byte. Otherwise it is the glyph's width
     * at the sheet's left edge, and width minus 1 anywhere else.
     */
    public static int measureCharAt(byte[] text, int pos, int fontId) {

	int uniValue = 0;
	int bc = 0;

	if ((bc = (text[pos] & 0xFF)) < 0x80) {
	    uniValue = text[pos];
	} else if (bc < 0xE0) {
	    uniValue = (text[pos] & 0x1F) << 6;
	    uniValue |= (text[pos + 1] & 0x3F);
	} else if (bc < 0xF0) {
	    uniValue = (text[pos] & 0x0F) << 12;
	    uniValue |= ((text[pos + 1] & 0x3F) << 6);
	    uniValue |= (text[pos + 2] & 0x3F);
	} else {
	    uniValue = (text[pos] & 0x07) << 18;
	    uniValue |= ((text[pos + 1] & 0x3F) << 12);
	    uniValue |= ((text[pos + 2] & 0x3F) << 6);
	    uniValue |= (text[pos + 3] & 0x3F);
	}

	int sx = 0;
	int srcWidth = 0;

	// Spaces are 3 pixels wide
	if (text[pos] == ' ') {
	    return 3;
	} else {
	    if (uniValue < 0)
		uniValue += 256;
	    // make uppercase if needed
	    if (upperCaseMode == 1)
		uniValue = toUpperCaseChar(uniValue);
	    // Get the position of the character inside the
	    // spriteSheet
	    int c = charIndex[fontId][uniValue];

	    sx = glyphTable[fontId][c][0];
	    srcWidth = glyphTable[fontId][c][2];
	    if (sx == 0)
		return srcWidth;
	    return srcWidth - 1;
	}
    }

    /**
     * The font data holds a baseline byte and a glyph count byte. Each glyph then has x, y, width,
     * height, a character count byte and that many character bytes. read() returns -1 at end of
     * stream. A negative count throws and is caught, leaving the glyph table unset.
     */
    public static void loadFontImage(int fontId,
				    int fontImageID,
				    int fontDataID,
				    int paletteId)
    {
	InputStream resourceStreamData;

	try {
	    byte[] data = ResourceLoader.loadBytes(fontImageID);

	    fontImages[fontId] =
		    Image.createImage(data, 0, data.length);
	    resourceStreamData = ResourceLoader.openStream(fontDataID);
	    // Read the base length
	    fontBaselines[fontId] = resourceStreamData.read();

	    // read the number of positions in the arrays
	    int len = resourceStreamData.read();

	    // Initialise the position arrays
	    glyphTable[fontId] = new int[len][4];

	    // Loop through each position of the array reading {X, Y, width,
	    // height}
	    for (int i = 0; i < len; i++) {
		// x takes one byte on sheets up to 254 pixels wide, otherwise two bytes with the high byte
		// first. For example, 0x01 0x2C gives 300. y follows the same rule using the sheet's
		// height.
		if (fontImages[fontId].getWidth() <= 254) {
		    glyphTable[fontId][i][0] = resourceStreamData.read();
		} else {
		    glyphTable[fontId][i][0] = (resourceStreamData.read() << 8)
			    | (resourceStreamData.read() & 0xff);

		}

		if (fontImages[fontId].getHeight() <= 254) {
		    glyphTable[fontId][i][1] = resourceStreamData.read();
		} else {
		    glyphTable[fontId][i][1] = (resourceStreamData.read() << 8)
			    | (resourceStreamData.read() & 0xff);
		}

		// Read the positions
		glyphTable[fontId][i][2] =
			(resourceStreamData.read() << 16)
				| (resourceStreamData.read());
		glyphTable[fontId][i][3] =
			(resourceStreamData.read() << 16)
				| (resourceStreamData.read());

		// Get the length of the number of characters to loop through
		int charLength = resourceStreamData.read();
		for (int j = 0; j < charLength; j++) {
		    char ch = (char) (resourceStreamData.read() & 0xFF);
		    // A later glyph listing the same character takes over its entry. Characters never
		    // listed keep index 0 and draw the first glyph.
		    charIndex[fontId][ch] = i;
		}
	    }

	    resourceStreamData.close();

	} catch (Exception e) {

	}

	// Without a palette the image is used as loaded
	if (paletteId == -1)
	    return;
	// Re-reads the raw image bytes, merges in the palette and recreates the image. The old image
	// is dropped and gc run first to free memory. If any later step throws, the slot stays null.
	try {
	    // set null
	    fontImages[fontId] = null;
	    // free some memory
	    System.gc();

	    // Image stream
	    InputStream is =
		    ResourceLoader.openStream(fontImageID);

	    byte[] rawData = new byte[is.available()];
	    is.read(rawData);
	    is.close();
	    // new palette
	    InputStream stream =
		    ResourceLoader.openStream(paletteId);

	    byte[] rawPalette = new byte[stream.available()];
	    stream.read(rawPalette);
	    stream.close();

	    // merge the palette into the image data
	    byte[] tmp =
		    Game.replacePaletteChunk(rawData, rawPalette);

	    // init
	    fontImages[fontId] = Image.createImage(tmp, 0, tmp.length);
	} catch (Exception e) {
	}
	// call garbage collector
	System.gc();

    }

    public static int substringWidth(int fontId, byte[] text, int start, int end) {
	return measureRangeWithMode(fontId,
			       text,
			       start,
			       end,
			       upperCaseMode);
    }

    /**
     * Measures one byte per character with no UTF-8 decoding, so each byte of a multi-byte
     * sequence counts on its own. Bytes 128 to 255 read as negative and are shifted back into 0 to
     * 255.
     */
    private static int measureRangeWithMode(int fontId, byte[] text, int start, int end, int upperCase) {

	// Sum the widths of the characters
	int length = 0;

	for (int i = start; i < end; i++) {
	    // Spaces are 3 pixels wide
	    if (text[i] == 32) {
		length += 3;
	    } else {
		int uniValue = text[i];

		if (uniValue < 0)
		    uniValue += 256;

		// check for upper case
		if (upperCase == 1)
		    uniValue = toUpperCaseChar(uniValue);

		// Get the position of the character inside the
		// spriteSheet
		int c = charIndex[fontId][uniValue];

		int sx = glyphTable[fontId][c][0];

		if (sx == 0)
		    length++;
		length += glyphTable[fontId][c][2] - 1;
	    }
	}
	return length;
    }

    /**
     * Print a range of text using the fonts.
     * 
     * @param fontID
     *                id of the ImageFonts font
     * @param g
     *                Graphics context
     * @param txt
     *                byte[] containing text (UTF-8)
     * @param start
     *                index of the first byte
     * @param end
     *                index after the last byte
     * @param x
     *                start x co-ordinate
     * @param y
     *                start y co-ordinate
     * @param direction
     *                anchor flags
     */
    public static void drawSubstring(int fontID, Graphics g, byte[] txt,
	    int start, int end, int x, int y, int direction) {

	// Font 2 is drawn with font 0
	if (fontID == 2)
	    fontID = 0;

	drawTextWithMode(fontID,
		g,
		txt,
		start,
		end,
		x,
		y,
		direction,
		upperCaseMode);
    }

    /**
     * Uses the same drawing rules as drawString over [start, end). The leading-space skip
     * tests index 0 of the array, not start.
     */
    public static void drawTextWithMode(int fontID, Graphics g, byte[] txt,
	    int start, int end, int x, int y, int direction, int upperCase) {

	// Null text draws nothing and leaves the clip untouched.
	if (txt == null)
	    return;

	// Parse through the string printing the selected character
	int l = 0;
	int c = 0;
	int uniValue;
	int sx = 0;
	int sy = 0;
	int srcWidth = 0;

	int tHeight = 0;

	// for clipping boundaries
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	int clipWidth = g.getClipWidth();
	int clipHeight = g.getClipHeight();

	if ((direction & Graphics.HCENTER) != 0) {
	    x -= (measureRangeWithMode(fontID, txt, start, end, upperCase) >> 1);
	} else if ((direction & Graphics.RIGHT) != 0) {
	    x -= measureRangeWithMode(fontID, txt, start, end, upperCase);
	}

	if ((direction & Graphics.VCENTER) != 0) {
	    y -= (fontBaselines[fontID] >> 1);
	} else if ((direction & Graphics.BOTTOM) != 0) {
	    y -= fontBaselines[fontID];
	}

	// start creating string
	for (int i = start; i < end; i += l) {
	    uniValue = 0;
	    c = 0;

	    if ((c = (txt[i] & 0xFF)) < 0x80) {
		uniValue = txt[i];
		l = 1;
	    } else if (c < 0xE0) {
		uniValue = (txt[i] & 0x1F) << 6;
		uniValue |= (txt[i + 1] & 0x3F);
		l = 2;
	    } else if (c < 0xF0) {
		uniValue = (txt[i] & 0x0F) << 12;
		uniValue |= ((txt[i + 1] & 0x3F) << 6);
		uniValue |= (txt[i + 2] & 0x3F);
		l = 3;
	    } else {
		uniValue = (txt[i] & 0x07) << 18;
		uniValue |= ((txt[i + 1] & 0x3F) << 12);
		uniValue |= ((txt[i + 2] & 0x3F) << 6);
		uniValue |= (txt[i + 3] & 0x3F);
		l = 4;
	    }

	    // ...then draw them
	    // Spaces advance by 3 pixels, a leading space is skipped
	    if ((uniValue == 32) && (i > 0)) {
		x += 3;
	    } else if ((uniValue != 32) || (i != 0)) {

		// make uppercase if needed
		if (upperCase == 1)
		    uniValue = toUpperCaseChar(uniValue);

		// Get the position of the character inside the
		// spriteSheet
		c = charIndex[fontID][uniValue];
		sx = glyphTable[fontID][c][0];
		sy = glyphTable[fontID][c][1];
		srcWidth = glyphTable[fontID][c][2];
		tHeight = glyphTable[fontID][c][3];

		// one extra pixel for glyphs at the left edge of the sheet
		if (sx == 0)
		    x++;

		// Special case: draw the glyph of '!' rotated by 180 degrees
		if ((txt[i] == (byte) 0xc3) && (txt[i + 1] == (byte) 0x82)) {

		    c = charIndex[fontID][33];
		    int srcX = glyphTable[fontID][c][0];
		    int srcY = glyphTable[fontID][c][1];
		    srcWidth = glyphTable[fontID][c][2];
		    int height = glyphTable[fontID][c][3];

		    Image img = Image.createImage(fontImages[fontID],
			    srcX,
			    srcY,
			    srcWidth,
			    height,
			    3);

		    try {
			int[] rgbData = new int[srcWidth * height];
			img.getRGB(rgbData, 0, srcWidth, 0, 0, srcWidth,
				height);

			for (int m = 0; m < rgbData.length; m++) {
			    if (rgbData[m] == 0xFF390000)
				rgbData[m] = 0x00000000;
			}

			g.drawRGB(rgbData,
				0,
				srcWidth,
				x,
				y - srcY,
				srcWidth,
				height,
				true);

		    } catch (Exception ex) {
			ex.printStackTrace();
		    }

		} else
		// Special case: draw the glyph of '?' rotated by 180 degrees
		if ((txt[i] == (byte) 0xc3) && (txt[i + 1] == (byte) 0xbf)) {

		    c = charIndex[fontID][63];
		    int srcX = glyphTable[fontID][c][0];
		    int srcY = glyphTable[fontID][c][1];
		    srcWidth = glyphTable[fontID][c][2];

		    int height = glyphTable[fontID][c][3];

		    Image img = Image.createImage(fontImages[fontID],
			    srcX,
			    srcY,
			    srcWidth,
			    height,
			    3);

		    try {
			int[] rgbData = new int[srcWidth * height];

			img.getRGB(rgbData,
				0,
				srcWidth,
				0,
				0,
				srcWidth,
				height);

			for (int m = 0; m < rgbData.length; m++) {
			    if (rgbData[m] == 0xFF390000)

			    {
				rgbData[m] = 0x00000000;
			    }
			}

			g.drawRGB(rgbData,
				0,
				srcWidth,
				x,
				y - srcY,
				srcWidth,
				height,
				true);
		    } catch (Exception ex) {
			ex.printStackTrace();
		    }
		} else {

		    g.setClip(x, y, srcWidth, tHeight);
		    g.drawImage(fontImages[fontID], x - sx, y - sy, 0);
		}
		x += (srcWidth - 1);
	    }
	}
	g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Converts char to uppercase.
     * 
     * @param c
     *                character to be converted
     * @return int character in uppercase
     */

    private static final int toUpperCaseChar(int c) {
	return Character.toUpperCase((char) c);
    }

    public static void releaseFont(int fontId) {
	fontImages[fontId] = null;
    }
}
