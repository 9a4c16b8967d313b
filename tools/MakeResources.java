import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource bank that ImageBank reads: src/main/resources/r holds the assets back to
 * back, and src/main/resources/r.o the end offset of each as a big-endian 4-byte int.
 *
 * The art is missing, so every picture is a placeholder: a flat fill of one colour of its own.
 * The font's glyph sheet is rendered from DejaVu Sans (Debian's fonts-dejavu-core).
 *
 * Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {
	static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	static final int FONT_SIZE = 12;
	static final int LINE_HEIGHT = 14;
	/** Palette entries of the glyph sheet: 0 is transparent, 1 to 15 go from full to faint ink. */
	static final int FONT_COLOURS = 16;

	static final String[] STRINGS = {
		"Select", "Back", "Menu", "", "Play", "", "", "Exit", "", "", "New game",
		"You start", "Computer starts", "Two players", "Player", "Computer", "Themes",
		"Picture", "Black", "Crosses win", "Noughts win", "Draw"
	};

	public static void main(String[] args) throws Exception {
		List<byte[]> assets = new ArrayList<byte[]>();
		assets.add(flat(240, 320, 0x3060A0)); // 0: faded in at the start
		assets.add(flat(160, 60, 0xE0C040));  // 1: logo
		assets.add(flat(240, 320, 0x2E4A58)); // 2: theme 0 background
		assets.add(flat(240, 224, 0x7A8C96)); // 3: theme 0 board
		assets.add(flat(20, 20, 0xFFFF60));   // 4: theme 0 highlight
		assets.add(flat(5 * 50, 50, 0xD03030)); // 5: theme 0 crosses, five frames
		assets.add(flat(5 * 50, 50, 0x3050D0)); // 6: theme 0 noughts, five frames
		assets.add(flat(240, 98, 0x203040));  // 7: theme 0 result banner
		assets.add(flat(24, 24, 0xE67426));   // 8: theme 0 banner mark
		assets.add(flat(240, 280, 0x404040)); // 9: theme 1 board
		assets.add(flat(20, 20, 0x60FFFF));   // 10: theme 1 highlight
		assets.add(flat(5 * 50, 50, 0xFF60A0)); // 11: theme 1 crosses
		assets.add(flat(5 * 50, 50, 0x60D060)); // 12: theme 1 noughts
		byte[][] font = font();
		assets.add(font[0]);                  // 13: glyph sheet
		assets.add(font[1]);                  // 14: font metrics
		StringBuilder text = new StringBuilder();
		for (String s : STRINGS) {
			text.append(s).append('\n');
		}
		assets.add(text.toString().getBytes("UTF-8")); // 15: strings of language 0

		ByteArrayOutputStream bank = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(new FileOutputStream("src/main/resources/r.o"));
		for (byte[] asset : assets) {
			bank.write(asset);
			index.writeInt(bank.size());
		}
		index.close();
		FileOutputStream out = new FileOutputStream("src/main/resources/r");
		bank.writeTo(out);
		out.close();
	}

	static byte[] flat(int width, int height, int rgb) throws IOException {
		return png(width, height, new int[] { rgb }, false, new byte[width * height]);
	}

	/**
	 * Renders printable ASCII but the space into a palette sheet of rows LINE_HEIGHT high, and
	 * the metrics in the layout that Game.loadFont reads.
	 */
	static byte[][] font() throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE))
			.deriveFont((float) FONT_SIZE);
		int cellWidth = 3 * FONT_SIZE;
		int margin = FONT_SIZE;
		BufferedImage cell = new BufferedImage(cellWidth, LINE_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = cell.createGraphics();
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g.getFontMetrics();
		int baseline = fm.getAscent();

		int sheetWidth = 256;
		byte[] sheet = new byte[sheetWidth * 256];
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		ByteArrayOutputStream codes = new ByteArrayOutputStream();
		int count = 0, sheetX = 0, sheetY = 0, maxWidth = 0;
		for (char c = 33; c < 127; c++) {
			g.setColor(java.awt.Color.BLACK);
			g.fillRect(0, 0, cellWidth, LINE_HEIGHT);
			g.setColor(java.awt.Color.WHITE);
			g.drawString(String.valueOf(c), margin, baseline);
			int minX = cellWidth, maxX = -1, minY = LINE_HEIGHT, maxY = -1;
			for (int y = 0; y < LINE_HEIGHT; y++) {
				for (int x = 0; x < cellWidth; x++) {
					if (ink(cell, x, y) != 0) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
				}
			}
			if (maxX < 0) {
				continue;
			}
			int width = maxX - minX + 1, height = maxY - minY + 1;
			if (sheetX + width > sheetWidth) {
				sheetX = 0;
				sheetY += LINE_HEIGHT;
			}
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					sheet[(sheetY + y) * sheetWidth + sheetX + x] = (byte) ink(cell, minX + x, minY + y);
				}
			}
			// Drawing takes [4] off before the glyph and [5] after it, so that the pen moves by
			// the font's advance: before = margin - minX, after = width - before - advance.
			int before = margin - minX;
			int after = width - before - fm.charWidth(c);
			records.write(new byte[] { (byte) sheetX, (byte) sheetY, (byte) width, (byte) height,
				(byte) before, (byte) after, (byte) minY });
			codes.write(c);
			maxWidth = Math.max(maxWidth, width);
			sheetX += width + 1;
			count++;
		}
		g.dispose();

		int sheetHeight = sheetY + LINE_HEIGHT;
		byte[] pixels = new byte[sheetWidth * sheetHeight];
		System.arraycopy(sheet, 0, pixels, 0, pixels.length);
		int[] palette = new int[FONT_COLOURS];
		for (int i = 1; i < FONT_COLOURS; i++) {
			int grey = 255 - (i - 1) * 255 / (FONT_COLOURS - 1);
			palette[i] = grey << 16 | grey << 8 | grey;
		}

		ByteArrayOutputStream metrics = new ByteArrayOutputStream();
		// count, top, ascent, maxWidth, padding, bottom
		metrics.write(new byte[] { (byte) count, 0, (byte) baseline, (byte) maxWidth, 0,
			(byte) (LINE_HEIGHT - 1) });
		records.writeTo(metrics);
		codes.writeTo(metrics);
		return new byte[][] { png(sheetWidth, sheetHeight, palette, true, pixels), metrics.toByteArray() };
	}

	/** The palette entry of one rendered pixel: 0 where there is little ink, else 1 for full ink. */
	static int ink(BufferedImage cell, int x, int y) {
		int coverage = cell.getRaster().getSample(x, y, 0);
		if (coverage < 64) {
			return 0;
		}
		return 1 + (255 - coverage) * (FONT_COLOURS - 2) / 255;
	}

	/** An 8-bit palette PNG (colour type 3); with transparent, entry 0 gets alpha 0 in tRNS. */
	static byte[] png(int width, int height, int[] palette, boolean transparent, byte[] pixels)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		byte[] plte = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++) {
			plte[3 * i] = (byte) (palette[i] >> 16);
			plte[3 * i + 1] = (byte) (palette[i] >> 8);
			plte[3 * i + 2] = (byte) palette[i];
		}
		chunk(out, "PLTE", plte);
		if (transparent) {
			chunk(out, "tRNS", new byte[] { 0 });
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(data);
		for (int y = 0; y < height; y++) {
			z.write(0);
			z.write(pixels, y * width, width);
		}
		z.close();
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] typeBytes = type.getBytes("US-ASCII");
		d.write(typeBytes);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
