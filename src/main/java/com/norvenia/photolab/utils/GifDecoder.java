/*
 * Turns a GIF stream into composited ARGB bitmaps, one per image, each with its delay, plus the
 * loop count. read() reads the header, which sizes the shared canvas and loads the global colour
 * table, then readContents walks the blocks. A graphic control extension stores disposal,
 * transparency and delay, which the next readImage uses and then resets. readImage LZW-decodes the
 * pixels, applies the previous image's disposal to the canvas, draws the new image over it and
 * copies the canvas into a frame. Every read goes through helpers that throw EOFException at end
 * of stream, so read() can keep the frames of a cut-off file.
 */
package com.norvenia.photolab.utils;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) into full frames: the LZW image data of each image, drawn through its
 * local or the global colour table onto the logical screen, honouring the graphic control
 * extension's transparency, disposal method and delay, and the NETSCAPE loop count.
 */
public class GifDecoder {
    /** Delay used for a frame that gives none (0), as browsers do. */
    private static final int DEFAULT_DELAY = 100;
    /**
     * 12-bit LZW codes allow at most 4096 table entries; the value also sizes the prefix, suffix
     * and stack arrays.
     */
    private static final int MAX_CODES = 4096;

    /** Logical screen size; both stay 0 until read() has read the header. */
    public int width;
    public int height;

    /**
     * frames and delays grow together in readImage, so index n in both lists describes the same
     * frame.
     */
    private final List<Bitmap> frames = new ArrayList<Bitmap>();
    private final List<Integer> delays = new ArrayList<Integer>();
    /**
     * Stays 1 unless a NETSCAPE2.0 block sets it; a value of 0 read from that block means the
     * animation plays for ever.
     */
    private int loopCount = 1;

    private InputStream in;
    /**
     * Null when the screen descriptor's flag is clear, in which case an image without a local
     * table fails.
     */
    private int[] globalTable;
    /**
     * Stays 0, fully transparent, when there is no global table or the background index lies past
     * its end.
     */
    private int backgroundColor;
    /**
     * width*height ARGB pixels kept across images, so each frame shows what earlier images left;
     * null for a 0-sized screen, and then no frames are recorded.
     */
    private int[] canvas;

    // graphic control extension of the next image
    private int disposal;
    private boolean transparency;
    private int transIndex;
    /**
     * In milliseconds; 0 means the extension gave none and readImage substitutes DEFAULT_DELAY.
     */
    private int delay;

    // what the previous frame asks to be done before the next one is drawn
    private int lastDisposal;
    private int lastX, lastY, lastW, lastH;
    /**
     * Fixed when the previous image is read, because the transparency flag is reset right
     * afterwards.
     */
    private int lastClearColor;
    /**
     * Snapshot taken before a disposal-3 image is drawn; it is replaced only by the next
     * disposal-3 image.
     */
    private int[] savedCanvas;

    /**
     * Reads the whole GIF from the stream and closes it.
     *
     * @throws IOException on a read error or when the data is no GIF or is cut short before the
     *                     first image
     */
    public void read(InputStream stream) throws IOException {
        in = stream instanceof BufferedInputStream ? stream : new BufferedInputStream(stream);
        try {
            // The header must come first: it sets width, height, canvas and globalTable, which
            // readImage needs.
            readHeader();
            readContents();
        } catch (EOFException e) {
            // a stream cut short keeps the frames read so far
            if (frames.isEmpty()) {
                // A stream that ends before any frame is a failure, not an empty animation.
                throw e;
            }
        } finally {
            // Runs on every path, including the rethrow, so the caller's stream is closed whether
            // or not decoding worked.
            in.close();
            in = null;
        }
        // A screen with a size that reaches the trailer without an image is rejected. A 0x0 screen
        // never records frames and returns with a frame count of 0.
        if (frames.isEmpty() && width > 0 && height > 0) {
            throw new IOException("GIF without images");
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** The frame's delay in milliseconds. */
    public int getDelay(int n) {
        // List.get throws IndexOutOfBoundsException for n outside 0 to getFrameCount() - 1.
        return delays.get(n);
    }

    /** The whole logical screen as shown while frame n is on. */
    public Bitmap getFrame(int n) {
        return frames.get(n);
    }

    /** How many times the animation plays; 0 means for ever. */
    public int getLoopCount() {
        return loopCount;
    }

    /** Frees the frames. */
    public void recycle() {
        // After this the bitmaps can no longer be drawn and getFrameCount() returns 0.
        for (Bitmap frame : frames) {
            frame.recycle();
        }
        frames.clear();
        delays.clear();
    }

    private int readByte() throws IOException {
        // InputStream.read returns -1 at end of data; turning that into EOFException lets read()
        // tell a cut-off stream from a malformed one.
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private int readShort() throws IOException {
        // Little-endian, and Java evaluates the left operand first, so the first byte is the low
        // one: bytes 0x40, 0x01 give 0x0140 = 320.
        return readByte() | (readByte() << 8);
    }

    private void readFully(byte[] buf, int length) throws IOException {
        for (int off = 0; off < length; ) {
            // read may return fewer bytes than asked, so the loop goes on until length bytes have
            // arrived.
            int n = in.read(buf, off, length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    private void readHeader() throws IOException {
        byte[] sig = new byte[6];
        readFully(sig, 6);
        String id = new String(sig, "US-ASCII");
        if (!id.equals("GIF87a") && !id.equals("GIF89a")) {
            throw new IOException("not a GIF: " + id);
        }
        width = readShort();
        height = readShort();
        // Bit 7 flags a global colour table; the low three bits give its size.
        int packed = readByte();
        int bgIndex = readByte();
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            // 2 << n gives 2^(n+1) entries: n = 0 gives 2, n = 7 gives 256.
            globalTable = readColorTable(2 << (packed & 7));
            backgroundColor = bgIndex < globalTable.length ? globalTable[bgIndex] : 0;
        }
        if (width > 0 && height > 0) {
            canvas = new int[width * height];
        }
    }

    private int[] readColorTable(int size) throws IOException {
        // Three bytes per entry, in red, green, blue order.
        byte[] rgb = new byte[size * 3];
        readFully(rgb, rgb.length);
        int[] table = new int[size];
        for (int i = 0, j = 0; i < size; i++) {
            int r = rgb[j++] & 0xff;
            int g = rgb[j++] & 0xff;
            int b = rgb[j++] & 0xff;
            // Packs the entry as opaque ARGB: r = 0x12, g = 0x34, b = 0x56 gives 0xFF123456.
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void readContents() throws IOException {
        while (true) {
            int code = readByte();
            // Dispatches on the introducer byte of the next block until the trailer is reached.
            switch (code) {
                case 0x2C: // image descriptor
                    readImage();
                    break;
                case 0x21: // extension
                    int label = readByte();
                    if (label == 0xF9) {
                        readGraphicControl();
                    } else if (label == 0xFF) {
                        readApplication();
                    } else {
                        // Extensions other than graphic control and application, such as comments,
                        // are read past sub-block by sub-block.
                        skipBlocks();
                    }
                    break;
                case 0x3B: // trailer
                    return;
                case 0x00: // stray padding
                    break;
                default:
                    // This is an IOException, not an EOFException, so it leaves read() even when
                    // frames were already decoded.
                    throw new IOException("unknown GIF block " + code);
            }
        }
    }

    private void readGraphicControl() throws IOException {
        // The block size is normally 4; any extra bytes are skipped by the loop below.
        int size = readByte();
        int packed = readByte();
        // Disposal method in bits 2 to 4, transparency flag in bit 0.
        disposal = (packed >> 2) & 7;
        transparency = (packed & 1) != 0;
        // GIF gives the delay in hundredths of a second: 5 becomes 50 ms.
        delay = readShort() * 10;
        transIndex = readByte();
        for (int i = 4; i < size; i++) {
            readByte();
        }
        // Consumes the block terminator and any further sub-blocks.
        skipBlocks();
    }

    private void readApplication() throws IOException {
        int size = readByte();
        byte[] id = new byte[size];
        readFully(id, size);
        // The identifier is read as ASCII and compared with the full 11-byte name.
        if ("NETSCAPE2.0".equals(new String(id, "US-ASCII"))) {
            // Sub-blocks are read until the zero-length terminator.
            for (int n; (n = readByte()) > 0; ) {
                byte[] block = new byte[n];
                readFully(block, n);
                // Sub-block id 1 holds a 16-bit little-endian loop count: bytes 1, 3, 0 give 3,
                // and 1, 0, 0 give 0. n >= 3 guards the reads of block[1] and block[2].
                if (block[0] == 1 && n >= 3) {
                    loopCount = (block[1] & 0xff) | ((block[2] & 0xff) << 8);
                }
            }
        } else {
            skipBlocks();
        }
    }

    private void skipBlocks() throws IOException {
        // Each sub-block is a length byte followed by that many bytes; a length of 0 ends the
        // chain.
        for (int n; (n = readByte()) > 0; ) {
            for (int i = 0; i < n; i++) {
                readByte();
            }
        }
    }

    /**
     * Joins the payloads of all sub-blocks into one LZW byte string; 255 is the largest length a
     * sub-block can have.
     */
    private byte[] readBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[255];
        for (int n; (n = readByte()) > 0; ) {
            readFully(block, n);
            out.write(block, 0, n);
        }
        return out.toByteArray();
    }

    private void readImage() throws IOException {
        // Image position and size on the logical screen; the position can place parts outside it,
        // which drawImage clips.
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        // Bit 6 marks interlaced rows and bit 7 a local colour table, sized by the low three bits
        // as in the header.
        boolean interlaced = (packed & 0x40) != 0;
        int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
        int minCodeSize = readByte();
        byte[] data = readBlocks();
        if (table == null) {
            throw new IOException("GIF image without colour table");
        }
        // One colour index per pixel, iw * ih in all.
        byte[] pixels = decodeLzw(data, minCodeSize, iw * ih);

        // Without a canvas the image is still read and its state still recorded, so the stream
        // stays in step.
        if (canvas != null) {
            // The previous image's disposal must happen before this image is saved or drawn. A
            // disposal-3 snapshot then already has that area cleared.
            disposePrevious();
            if (disposal == 3) {
                // Saved before drawing, so the next image can bring back the screen as it was
                // before this one.
                savedCanvas = canvas.clone();
            }
            drawImage(pixels, table, ix, iy, iw, ih, interlaced);
            // The frame is built from the canvas's current pixels, so each stored frame shows the
            // whole screen at this point.
            frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
            // A delay of 0 is stored as DEFAULT_DELAY, 100 ms.
            delays.add(delay > 0 ? delay : DEFAULT_DELAY);
        }

        lastDisposal = disposal;
        lastX = ix;
        lastY = iy;
        lastW = iw;
        lastH = ih;
        // A transparent image's area is cleared to 0; otherwise it is cleared to the background
        // colour.
        lastClearColor = transparency ? 0 : backgroundColor;
        // the graphic control extension applies to one image only
        disposal = 0;
        transparency = false;
        delay = 0;
    }

    private void disposePrevious() {
        // The previous image's rectangle, clipped to the screen, is cleared. For lastX = -5 and
        // lastW = 10, columns 0 to 4 are cleared.
        if (lastDisposal == 2) {
            // restore to background
            for (int y = Math.max(lastY, 0); y < Math.min(lastY + lastH, height); y++) {
                for (int x = Math.max(lastX, 0); x < Math.min(lastX + lastW, width); x++) {
                    canvas[y * width + x] = lastClearColor;
                }
            }
        } else if (lastDisposal == 3 && savedCanvas != null) {
            // restore to previous
            System.arraycopy(savedCanvas, 0, canvas, 0, canvas.length);
        }
    }

    private void drawImage(byte[] pixels, int[] table, int ix, int iy, int iw, int ih, boolean interlaced) {
        // Interlaced data holds rows in four passes: from 0 in steps of 8, from 4 in steps of 8,
        // from 2 in steps of 4, and from 1 in steps of 2. For ih = 10, data rows map to image rows
        // 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlaced) {
                if (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            line = 4;
                            break;
                        case 3:
                            line = 2;
                            inc = 4;
                            break;
                        default:
                            line = 1;
                            inc = 2;
                    }
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            // Rows and columns off the screen are skipped, but the pixel is still read from data
            // position i, so later rows stay aligned.
            if (y < 0 || y >= height) {
                continue;
            }
            for (int x = 0; x < iw; x++) {
                int cx = ix + x;
                if (cx < 0 || cx >= width) {
                    continue;
                }
                // Indexed by i, the position in the data, not by row, the position on the screen.
                int index = pixels[i * iw + x] & 0xff;
                // A transparent pixel leaves the canvas as the earlier images left it.
                if (transparency && index == transIndex) {
                    continue;
                }
                // An index past the end of the table leaves the pixel unchanged.
                if (index < table.length) {
                    canvas[y * width + cx] = table[index];
                }
            }
        }
    }

    /**
     * Decodes the variable-length LZW codes (least significant bit first) into colour indices.
     * Pixels the data does not reach are left at index 0.
     */
    static byte[] decodeLzw(byte[] data, int minCodeSize, int count) throws IOException {
        // Accepts minimum code sizes from 2 to 11, so codes start at 3 to 12 bits.
        if (minCodeSize < 2 || minCodeSize > 11) {
            throw new IOException("bad LZW code size " + minCodeSize);
        }
        byte[] out = new byte[count];
        // Each code from clear + 2 upward stands for the string of its prefix code followed by its
        // suffix byte. The stack holds one string in reverse, with one spare slot for the extra
        // first byte pushed at 564.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];

        // With minCodeSize 2: clear is 4, end is 5, the first free code is 6, and codes start 3
        // bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int nextCode = clear + 2;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }

        int oldCode = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int written = 0;
        while (written < count) {
            // Bits are read least significant first, and each new byte goes above the bits still
            // held. With a 3-bit width, byte 0x8C gives code 4, then code 1, and keeps 2 bits.
            while (bits < codeSize) {
                if (pos >= data.length) {
                    // When the data runs out, the pixels not reached stay at index 0.
                    return out;
                }
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;

            // A clear code resets the table and the code width. oldCode -1 makes the next code be
            // read as a single root byte.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                nextCode = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                // The end code stops decoding even if fewer than count pixels were written.
                break;
            }
            // The first code after a clear, or at the start, must be a root code; there is no
            // earlier string to build on.
            if (oldCode == -1) {
                if (code >= clear) {
                    throw new IOException("bad LZW code " + code);
                }
                out[written++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            // A code above nextCode refers to an entry that cannot have been defined yet.
            if (code > nextCode) {
                throw new IOException("bad LZW code " + code);
            }

            int inCode = code;
            int top = 0;
            // The code is the entry about to be defined: its string is the old string plus that
            // string's first byte. That byte is pushed first, so it comes out last.
            if (code == nextCode) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // Walks the prefix chain down to a root code, pushing suffix bytes, so the stack holds
            // the string in reverse.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            // The string's first byte is the suffix of the new entry and the extra byte in the
            // case above.
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;

            // The new entry is the old string plus the current string's first byte. Once all 4096
            // codes are used, no entries are added until a clear code arrives.
            if (nextCode < MAX_CODES) {
                prefix[nextCode] = (short) oldCode;
                suffix[nextCode] = (byte) first;
                nextCode++;
                // The width grows when the next code no longer fits: at width 3, nextCode reaching
                // 8 moves to 4 bits. It never exceeds 12.
                if (nextCode == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            oldCode = inCode;

            // Popping reverses the stack into output order; bytes past count are dropped.
            while (top > 0 && written < count) {
                out[written++] = stack[--top];
            }
        }
        return out;
    }
}
