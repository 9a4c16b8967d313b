/*
 * Loads images packed back-to-back in one resource, using a companion index resource of big-endian
 * four-byte cumulative end offsets. The constructor parses that index. getImage takes an entry's
 * bytes either from a shared static cache covering ids cacheStart to cacheEnd or from its slice of
 * the packed resource, then builds an Image, skipping a 20-byte header when one is present.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageBank { 
	private int[] offsets;
	
	private static byte[] cachedData = null;
	private static byte[] readBuffer = new byte[1024];
	private static int cacheStart, cacheEnd;
	
	public ImageBank() {
		try{
			// Only the first 1024 bytes are read, so the index holds at most 256 entries.
			byte[] indexBytes = readResource("/r.o", 0, 1024);
			if (indexBytes != null) {
				int imageCount = indexBytes.length >> 2,
				    offset = 0;
				offsets = new int[imageCount];
				for(int i=0; i<imageCount; i++) {
					offsets[i] =  (indexBytes[offset++]  & 0xFF) << 24;
					offsets[i] |= (indexBytes[offset++]  & 0xFF) << 16;
					offsets[i] |= (indexBytes[offset++]  & 0xFF) << 8;
					offsets[i] |=  indexBytes[offset++]  & 0xFF ;
				}
			}
		} catch (IOException ioe) {}

		System.gc();
	}
	
	private byte[] readResource(String resourcePath, int offset, int size) 
		throws IOException {
		InputStream is = getClass().getResourceAsStream(resourcePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int numread;
		if(offset > 0) {
			// Skips the leading bytes by reading into the shared buffer in chunks of at most 1024.
			while (offset > 0) {
				numread = is.read(readBuffer, 0, (offset < readBuffer.length) 
					? offset : readBuffer.length);
					offset -= numread;
			}
		}
		while(size > 0) {
			numread = is.read(readBuffer, 0, (size < readBuffer.length) ?
				size : readBuffer.length);

			// A read returning no bytes ends the loop, so the result can be shorter than requested
			// at end of stream.
			if(numread > 0) {
				baos.write(readBuffer, 0, numread);
				size -= numread;
			} else {
				size = 0;
			}
		}
		is.close();
		return baos.toByteArray();
	}
	
	public Image getImage(int id) {
		byte[] data = null;
		if (cachedData != null && id >= cacheStart && id <= cacheEnd) {
			data = readCached(id);	
		} else {
			data = getImageData(id);
		}
		if(data != null) {
			try {
				// "MPNG" header: image data starts at byte 20, its length is stored at byte 16
				if (new String(data, 0, 4).equals("MPNG")) {
					return Image.createImage(data, 20, readInt(data, 16));
				} else {
					return Image.createImage(data, 0, data.length);
				}
			} catch (Exception e) {}
		}
		return null;
	}
	
	public byte[] getImageData(int id) {
		byte[] returnData = null;
		if(id < offsets.length) {
			// Each entry stores where its image ends: with offsets {100, 250}, id 1 starts at 100
			// and is 150 bytes long.
			int offsetIn = (id == 0) ? 0 : offsets[id - 1];
			int fileSize = (id == 0) ? offsets[id] : (offsets[id] - offsets[id - 1]);
			
			try {
				returnData = readResource("/r", offsetIn, fileSize);
			} catch(IOException ioe) {
			 return null;
			}
		}
		return returnData;
	}

	private byte[] readCached(int id) {
		int offset = (id == 0) ? 0 : offsets[id - 1];
		int cacheOffset = (cacheStart == 0) ? 0 : offsets[cacheStart - 1];
		int size = (id == 0) ? offsets[id] : (offsets[id] - offsets[id - 1]);
		byte[] buffer = new byte[size];
		// The cached block begins at the end offset of entry cacheStart-1, so the copy position is
		// taken relative to that base.
		System.arraycopy(cachedData, offset - cacheOffset, buffer, 0, size);
		return buffer;
	}
	
	private static int readInt(byte[] buffer, int offset) {
		return ((buffer[offset++] & 0xFF) << 24) |
		       ((buffer[offset++] & 0xFF) << 16) |
		       ((buffer[offset++] & 0xFF) <<  8) |
		        (buffer[offset++] & 0xFF);
	}
}
