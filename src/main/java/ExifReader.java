/*
 * Reads the date and thumbnail from a JPEG's Exif APP1 block, given either a stream or a byte
 * array. A stream is first walked marker by marker until APP1, whose payload is copied into data.
 * The "Exif\0\0" header, TIFF header, IFD0, Exif IFD and IFD1 are then parsed in that order, all
 * moving one shared cursor, pos. Each step relies on offsets or positions left by the one before.
 * The static headerLength and dataOffset remember where the last date string sat in its stream, so
 * readDateTime can jump straight to the same place in the next file.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class ExifReader
{
	private static Calendar calendar = null;
	
	private byte[] data;
	
	private int pos;
	
	/**
	 * Exclusive end of the readable bytes in data; every reader checks against it rather than
	 * against data.length.
	 */
	private int limit;
	
	/**
	 * Index in data of the TIFF header; every IFD offset and value offset in the block is relative
	 * to this.
	 */
	private int tiffStart = 0;
	
	private int ifd0Offset = 0;
	
	/**
	 * Link to IFD1 taken from IFD0; zero makes readIfd1 scan for an embedded JPEG instead.
	 */
	private int nextIfdOffset = 0;
	
	private int exifIfdOffset = 0;
	
	private int byteOrder = 0;
	
	private int dateTimeOffset;
	
	private int dateTimeCount;
	
	private int originalOffset;
	
	private int originalCount;
	
	private int compression;
	
	private int xResolution;
	
	private int yResolution;
	
	private int thumbOffset;
	
	private int thumbLength;
	
	private int resolutionUnit;
	
	/**
	 * Scratch fields filled by readIfdEntry and read by the caller's tag switch.
	 */
	private int tag;
	
	private int type;
	
	private int count;
	
	private int value;
	
	/**
	 * Stream offset of data[0], from findApp1; getTimestamp adds it to pos to turn a block index
	 * into a stream offset.
	 */
	private static int headerLength = 0;
	
	private static int dataOffset = 0;
	
	/**
	 * One 20-byte buffer shared by every instance and by the static date readers.
	 */
	private static byte[] dateBuffer = new byte[20];
	
	public boolean valid;

	/**
	 * Returns -1 without moving pos when fewer than two bytes remain. With byteOrder 0 the bytes
	 * 0x34 0x12 give 0x1234.
	 */
	private final int readUnsignedShort()
	{
		int value = 0;
		if (pos < 0 || pos > limit - 2)
		{
			return -1;
		}
		if (byteOrder == 0)
		{
			value = data[pos++] & 255 | ((data[pos++] << 8) & 0xFF00);
		}
		else
		{
			value = ((data[pos++] << 8) & 0xFF00) | (data[pos++] & 255);
		}
		return value;
	}

	/**
	 * Returns -1 when fewer than four bytes remain; callers treat any negative result as failure,
	 * which also rejects values with bit 31 set.
	 */
	private final int readInt()
	{
		int value = 0;
		if (pos < 0 || pos > limit - 4)
		{
			return -1;
		}
		if (byteOrder == 0)
		{
			value = data[pos++] & 255 | ((data[pos++] << 8) & 0xFF00)
					| ((data[pos++] << 16) & 0xFF0000)
					| ((data[pos++] << 24) & 0xFF000000);
		}
		else
		{
			value = ((data[pos++] << 24) & 0xFF000000)
					| ((data[pos++] << 16) & 0xFF0000)
					| ((data[pos++] << 8) & 0xFF00) | (data[pos++] & 255);
		}
		return value;
	}

	/**
	 * Reads one 12-byte IFD entry: tag, type, count and a four-byte value, which holds an offset
	 * when the data does not fit in four bytes.
	 */
	private final boolean readIfdEntry()
	{
		tag = readUnsignedShort();
		if (tag < 0)
		{
			return false;
		}
		type = readUnsignedShort();
		if (type < 0)
		{
			return false;
		}
		count = readInt();
		if (count < 0)
		{
			return false;
		}
		value = readInt();
		if (value < 0)
		{
			return false;
		}
		return true;
	}

	private final boolean readTiffHeader()
	{
		int i;
		if (pos + 2 > limit)
		{
			return false;
		}
		// The byte-order mark is read big-endian, since the order is not yet known; the two
		// accepted values are the TIFF little-endian and big-endian marks.
		i = ((data[pos++] << 8) & 0xFF00) | (data[pos++] & 255);
		if (i == 18761)
		{
			byteOrder = 0;
		}
		else
		{
			if (i == 19789)
			{
				byteOrder = 1;
			}
			else
			{
				// Moving pos to limit makes any later read fail.
				pos = limit;
				return false;
			}
		}
		// 42 is the TIFF magic number, read in the order just chosen.
		if (readUnsignedShort() != 42)
		{
			pos = limit;
			return false;
		}
		ifd0Offset = readInt();
		if (ifd0Offset < 0)
		{
			return false;
		}
		return true;
	}

	private final boolean readIfd0()
	{
		int i;
		int entryCount;
		pos = tiffStart + ifd0Offset;
		entryCount = readUnsignedShort();
		if (count < 0)
		{
			return false;
		}
		for (i = 0; i < entryCount; i++)
		{
			if (!readIfdEntry())
			{
				return false;
			}

			// Tag 306 is the DateTime string. Tag 34665 points to the Exif IFD; after it, the
			// remaining entries are skipped at 12 bytes each so pos lands on the next-IFD link.
			// With 10 entries and the pointer at i = 3, pos moves 72 bytes.
			switch (tag)
			{
				case 306:
					dateTimeOffset = value;
					dateTimeCount = count;
					break;
				case 34665:
					exifIfdOffset = value;
					pos += (entryCount - 1 - i) * 12;
					i = entryCount;

			}

		}
		nextIfdOffset = readUnsignedShort();
		if (nextIfdOffset == -1)
		{
			return false;
		}
		return true;
	}

	private boolean readIfd1()
	{
		int i;
		int entryCount;
		// With no IFD1, scan from the current pos for 0xFF followed by 0xD8. If 0xFF sits at index
		// 500 and tiffStart is 6, the loop stops with pos at 501, giving thumbOffset 494. A length
		// of 0 tells getThumbnail to use the rest of the block.
		if (nextIfdOffset == 0)
		{
			while (pos < limit)
			{
				if (data[pos] == -1)
				{
					pos++;
					if (pos < limit && data[pos] == -40)
					{
						break;
					}
				}
				pos++;
			}
			if (pos < limit)
			{
				compression = 1;
				thumbOffset = pos - 1 - tiffStart;
				thumbLength = 0;
				return true;
			}
			// -1 makes getThumbnail throw.
			thumbOffset = -1;
			return false;
		}

		pos = tiffStart + nextIfdOffset;
		entryCount = readUnsignedShort();
		if (count < 0)
		{
			return false;
		}
		for (i = 0; i < entryCount; i++)
		{
			if (!readIfdEntry())
			{
				return false;
			}
			// 513 and 514 give the thumbnail's offset and byte length.
			switch (tag)
			{
				case 259:
					compression = value;
					break;
				case 282:
					xResolution = value;
					break;
				case 283:
					yResolution = value;
					break;
				case 296:
					resolutionUnit = value;
					break;
				case 513:
					thumbOffset = value;
					break;
				case 514:
					thumbLength = value;
					break;
			}
		}
		// A nonzero link after IFD1 fails the whole parse.
		if (readUnsignedShort() != 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * A missing Exif pointer is not an error. Parsing stops at DateTimeOriginal (36867).
	 */
	private boolean readExifIfd()
	{
		int i;
		int entryCount;
		if (exifIfdOffset == 0)
		{
			return true;
		}
		pos = tiffStart + exifIfdOffset;
		entryCount = readUnsignedShort();
		if (count < 0)
		{
			return false;
		}
		for (i = 0; i < entryCount; i++)
		{
			if (!readIfdEntry())
			{
				return false;
			}
			switch (tag)
			{
				case 36867:
					originalOffset = value;
					originalCount = count;
					// Same early exit as in IFD0, leaving pos on the link that is checked below.
					pos += (entryCount - 1 - i) * 12;
					i = entryCount;

			}

		}

		if (readUnsignedShort() != 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Expects 0xFF 0xD8, then walks segments made of 0xFF, a marker byte and a big-endian length
	 * that counts its own two bytes. The return value is the stream offset of the APP1 payload.
	 * For example, 2 bytes of start marker, then an APP0 segment of length 16, adds 2 + 4 + 14,
	 * and APP1's header gives 24.
	 */
	private final int findApp1(InputStream is)
	{
		if (is == null)
		{
			return -1;
		}
		int hsize = 2;
		int p1 = 0;
		byte[] buf = new byte[2];
		try
		{
			if (is.read() != 255)
			{
				return -1;
			}
			if (is.read() != 216)
			{
				return -1;
			}
			while (true)
			{
				if (is.read() != 255)
				{
					return -1;
				}
				p1 = is.read();
				new DataInputStream(is).readFully(buf, 0, 2);
				int skip = ((buf[0] << 8) & 0xFF00) | (buf[1] & 255);
				skip -= 2;
				if (skip < 0)
				{
					return -1;
				}
				hsize += 4;
				if (p1 == 225)
				{
					// Two spare bytes beyond the payload leave room for getThumbnail to append an
					// end marker.
					data = new byte[skip + 2];
					new DataInputStream(is).readFully(data, 0, skip);

					pos = 0;
					limit = skip;

					return hsize;
				}
				hsize += skip;
				is.skip(skip);
				// The search stops with -1 after any marker whose top three bits are not all set.
				if ((p1 & 224) != 224)
				{
					return -1;
				}
			}
		}
		catch (IOException nothing)
		{
		}
		return -1;
	}

	private boolean init(byte data[], int pos, int limit)
	{

		this.data = data;
		this.pos = pos;
		this.limit = limit;

		return parseExifBlock();
	}

	public void release()
	{
		data = null;
	}

	/**
	 * Expects the layout "YYYY:MM:DD HH:MM:SS", but only the colon at index 4 is checked. Each
	 * digit is the byte minus '0', and the month is lowered by 1 because Calendar months start at
	 * 0. Any exception gives 0.
	 */
	public static long parseExifDate(byte[] buf)
	{
		if (buf[4] != ':')
		{
			return 0;
		}
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, (buf[0] - '0') * 1000
					+ (buf[1] - '0') * 100 + (buf[2] - '0') * 10
					+ (buf[3] - '0'));
			calendar.set(Calendar.MONTH, (buf[5] - '0') * 10
					+ (buf[6] - '0') - 1);
			calendar.set(Calendar.DATE, (buf[8] - '0') * 10 + (buf[9] - '0'));
			calendar.set(Calendar.HOUR_OF_DAY, (buf[11] - '0') * 10
					+ (buf[12] - '0'));
			calendar.set(Calendar.MINUTE, (buf[14] - '0') * 10
					+ (buf[15] - '0'));
			calendar.set(Calendar.SECOND, (buf[17] - '0') * 10
					+ (buf[18] - '0'));
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTime().getTime();
		}
		catch (Throwable t)
		{
		}
		return 0;

	}

	/**
	 * Zeroing dataOffset makes the next readDateTime do a full parse.
	 */
	public static void reset()
	{
		headerLength = 0;
		dataOffset = 0;
		calendar = Calendar.getInstance();
	}

	/**
	 * With no cached offset, it does a full parse, which records dataOffset through getTimestamp.
	 * Otherwise it skips straight to that offset and reads 20 bytes. When that gives 0, it reopens
	 * the stream and parses in full.
	 */
	public static long readDateTime(StorageConnection connection)
			throws Exception
	{
		InputStream is = connection.openInputStream();
		long millis = 0;
		if (dataOffset == 0)
		{
			ExifReader exif = ExifReader.open(is);
			if (exif != null)
			{
				millis = exif.getTimestamp();
			}
		}
		else
		{
			is.skip(dataOffset);
			// A short read finds no date here, and the full parse below reads the header whole
			millis = is.read(dateBuffer, 0, 20) == 20 ? parseExifDate(dateBuffer) : 0;
			if (millis == 0)
			{
				is.close();
				is = connection.openInputStream();
				ExifReader exif = ExifReader.open(is);
				if (exif != null)
				{
					millis = exif.getTimestamp();
				}
			}
		}

		is.close();
		is = null;

		return millis;
	}

	public static ExifReader open(InputStream is)
	{
		ExifReader reader = new ExifReader(is);
		if (reader.valid == false)
		{
			reader = null;
		}
		return reader;
	}

	public static ExifReader open(byte[] data, int offset, int size)
	{
		ExifReader reader = new ExifReader(data, offset, size);
		if (reader.valid == false)
		{
			reader = null;
		}
		return reader;
	}

	private ExifReader(InputStream is)
	{
		valid = false;
		// headerLength is static, so each stream open overwrites the value used by every instance.
		headerLength = findApp1(is);
		if (headerLength > 0)
		{
			valid = init(data, pos, limit);
		}
	}

	private ExifReader(byte[] data, int offset, int size)
	{
		valid = init(data, offset, offset + size);
	}

	/**
	 * DateTimeOriginal wins over DateTime. dataOffset is updated before the bounds check, so it
	 * changes even when 0 is returned.
	 */
	public long getTimestamp()
	{
		if (originalOffset != 0)
		{
			pos = tiffStart + originalOffset;
			dataOffset = pos + headerLength;
		}
		else
		{
			if (dateTimeOffset != 0)
			{
				pos = tiffStart + dateTimeOffset;
				dataOffset = pos + headerLength;
			}
			else
			{
				return 0;
			}
		}

		if (pos < 0 || pos > limit - 20)
		{
			return 0;
		}
		System.arraycopy(data, pos, dateBuffer, 0, 20);
		return parseExifDate(dateBuffer);
	}

	/**
	 * thumbOffset below 0 or outside the block throws IllegalArgumentException. A length of 0
	 * means everything up to limit.
	 */
	public Image getThumbnail(int maxW, int maxH) throws Exception
	{

		pos = tiffStart + thumbOffset;
		if (thumbOffset < 0 || pos < 0 || pos >= limit)
		{
			throw new IllegalArgumentException();
		}
		if (thumbLength==0)
		{
			thumbLength = limit - pos;
		}
		if (thumbLength < 0 || thumbLength > limit - pos)
		{
			throw new IllegalArgumentException();
		}

		// Append a JPEG end marker when the embedded thumbnail lacks one
		if (pos + 1 < limit && data[pos] == -1 && data[pos + 1] == -40)
		{
			// The marker goes into the spare bytes past the payload, and only when the array is
			// long enough.
			if ((thumbLength < 2
					|| data[pos + thumbLength - 2] != -1
					|| data[pos + thumbLength - 1] != -39)
					&& pos + thumbLength + 2 <= data.length)
			{
				data[pos + thumbLength] = -1;
				data[pos + thumbLength + 1] = -39;
				thumbLength += 2;
			}
		}

		if (maxW != -1 && maxH != -1)
		{
			if (CogSyncService.getDeviceType() != 1 && CogSyncService.getDeviceType() != 10)
			{
				if (CogSyncService.getDeviceType() == 5)
				{
				}
			}
		}

		return Image.createImage(data, pos, thumbLength);
	}

	/**
	 * The steps must run in this order. readIfd1 needs nextIfdOffset from readIfd0 and, when that
	 * is zero, scans on from wherever the earlier steps left pos.
	 */
	private final boolean parseExifBlock()
	{

		if ((pos + 6) > limit)
		{
			return false;
		}

		if ((data[pos++] & 0xFF) != 'E'
				|| (data[pos++] & 0xFF) != 'x'
				|| (data[pos++] & 0xFF) != 'i'
				|| (data[pos++] & 0xFF) != 'f' ||
				(data[pos++] & 0xFF) != 0
				|| (data[pos++] & 0xFF) != 0)
		{
			return false;
		}

		tiffStart = pos;

		if (!readTiffHeader())
		{
			return false;
		}

		if (!readIfd0())
		{
			return false;
		}

		if (!readExifIfd())
		{
			return false;
		}

		if (!readIfd1())
		{
			return false;
		}
		return true;

	}
}
