import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class JpegDecoder {
    private static byte successiveHigh;
    private static byte successiveLow;
    private static byte spectralEnd;

    private static byte spectralStart;

    private static char colorMode;

    private static int[][] compAcTables;

    private static byte[] acTableIds;
    private static int[][] acTables;
    private static byte maxTables;
    public static int bytesLeft;
    private static int dataPos;
    private static byte[] componentIds;
    private static byte[] componentIndexes;
    private static byte scanComponentCount;
    private static byte precision;
    private static int[][] compDcTables;
    private static byte[] dcTableIds;
    private static int[][] dcTables;
    private static byte frameType;
    private static int[][] scanQuantTables;
    private static int errorCode = 0;
    private static DataInputStream input;
    private static byte[] buffer;
    private static int flags = 0;
    private static byte[] hSampling;
    private static int outHeight;
    private static char frameHeight;
    private static char frameWidth;
    private static boolean busy;
    private static byte scanCount;
    private final static int[] zigzagOrder = {0, 1, 8, 16, 9, 2, 3,
            10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34,
            27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36,
            29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46,
            53, 60, 61, 54, 47, 55, 62, 63};

    private static byte[] headerBuf;
    private static int maxPixels;
    private static int restartCounter;
    private static byte componentCount;
    private static int outputPos;
    private static int[] pixels;
    private static int[][] quantTables;
    private static byte[] quantTableIds;
    private static int bufferEnd;
    private static int restartInterval;
    private static int savedDataPos;
    private static byte[] savedBuffer;
    private static int scaleDivisor;
    private static int outPos;
    private static int outRowStart;
    private static int outRowEnd;
    public static int targetHeight;
    public static int targetWidth;
    private static Image image;
    private static byte[] vSampling;
    private static int outWidth;
    private static byte[] dummyBuffer;

    public JpegDecoder() {
    }

    // Returning 3 selects the embedded thumbnail instead of decoding the full image
    private static final int checkExifThumbnail() {
        int segmentLen = readMarkerSegment();
        if (segmentLen < 0) {
            return errorCode;
        }
        ExifReader exifReader = ExifReader.open(buffer, 0, segmentLen);
        if (exifReader != null) {
            try {
                image = exifReader.getThumbnail(-1, -1);
                if ((image == null || targetHeight == 0 || targetHeight / image.getHeight() >= 3)
                        && image.getHeight() <= 64) {
                    return 0;
                }
                return 3;
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    // Enlarges to (2 * width - 1) by (2 * height - 1); each added pixel is the mean of its two
    // neighbours
    public static void doubleImage(int[] src, int width, int height) {
        int newWidth = (width << 1);
        int newHeight = (height << 1);
        if ((newWidth & 1) == 0) {newWidth--; }
        if ((newHeight & 1) == 0) {newHeight--; }
        int[] doubled = new int[newWidth * newHeight];

        int srcPos = 0;
        int dstPos = 0;
        int rowEnd = 0;
        try {
            while (srcPos < src.length) {
                int v1 = src[srcPos++];
                int v2;
                for (rowEnd += width; srcPos < rowEnd; dstPos += 2) {
                    v2 = src[srcPos++];
                    int pix = v1;
                    doubled[dstPos] = pix;
                    int avg = ((v1 >> 16) & 0xFF) + ((v2 >> 16) & 0xFF) >> 1;
                    int avg2 = ((v1 >> 8) & 0xFF) + ((v2 >> 8) & 0xFF) >> 1;
                    int avg3 = (v1 & 0xFF) + (v2 & 0xFF) >> 1;
                    doubled[dstPos + 1] = avg << 16 | avg2 << 8 | avg3;
                    v1 = v2;
                }
                doubled[dstPos++] = v1;
                dstPos += newWidth;
            }
        } catch (Throwable ignored) {
        }
        srcPos = 0;
        dstPos = srcPos + newWidth;
        int bottomPos = dstPos + newWidth;
        try {
            for (; bottomPos < doubled.length; bottomPos += newWidth) {
                int rowStop = srcPos + newWidth;
                while (srcPos < rowStop) {
                    int top = doubled[srcPos++];
                    int bot = doubled[bottomPos++];
                    int avg1 = ((top >> 16) & 0xFF) + ((bot >> 16) & 0xFF) >> 1;
                    int avg2 = ((top >> 8) & 0xFF) + ((bot >> 8) & 0xFF) >> 1;
                    int avg3 = (top & 0xFF) + (bot & 0xFF) >> 1;
                    doubled[dstPos++] = avg1 << 16 | avg2 << 8 | avg3;
                }
                srcPos += newWidth;
                dstPos += newWidth;
            }
        } catch (Throwable ignored) {
        }
        pixels = doubled;
        outWidth = newWidth;
        outHeight = newHeight;
    }

    private static final void runDecoder() {
        flags = 0;
        restartInterval = 0;
        buffer = null;
        dataPos = 0;
        try {
            parseMarkers();
            if (errorCode == 0) {
                decodeImage();
            }
        } catch (RuntimeException e) {
            errorCode = 14;
        }

        buffer = null;
        for (int ref = 0; ref < 4; ref++) {
            quantTables[ref] = null;
            acTables[ref] = null;
            dcTables[ref] = null;
        }

    }

    private static final int readHuffmanTables() {
        int huffmanLen = readSegment(false);
        int byteVal = 0;
        int count = 0;
        int[] bitAlloc = new int[17];

        while (huffmanLen > 0) {
            if (huffmanLen < 17) {
                return 16;
            }
            int tableId = buffer[dataPos++];
            bitAlloc[0] = 0;
            int cumulative = 0;
            for (int i = 1; i <= 16; ++i) {
                cumulative += buffer[dataPos++] & 0xFF;
                bitAlloc[i] = cumulative;
            }

            huffmanLen -= 17;
            if (cumulative > 256 || cumulative > huffmanLen) {
                return 16;
            }

            int[] table = (tableId & 16) != 0 ? new int[2048] : new int[512];
            byteVal = 0;
            count = 0;
            int size = 0;
            // Entries below 256 point to a second-level table at this index * 256
            int nextSubTable = 1;
            int totalBits = 0;
            byte bits;
            for (bits = 0; bits < 16; bits += 8) {
                int bitsUsed;
                for (int bitCount = 1 + bits; bitCount < 9 + bits; ++bitCount) {
                    bitsUsed = 256 >> bitCount - bits;

                    while (size < bitAlloc[bitCount]) {
                        int packed = bitCount << 16 | buffer[dataPos++] & 0xFF;
                        ++size;
                        count += bitsUsed;
                        if (count > table.length) {
                            return 16;
                        }

                        while (byteVal < count) {
                            table[byteVal] = packed;
                            ++byteVal;
                        }

                        if (byteVal == totalBits + 256) {
                            totalBits += 256;
                        }
                    }
                }

                if (byteVal < 256) {
                    while (byteVal < 256) {
                        table[byteVal] = nextSubTable << 8;
                        ++byteVal;
                        ++nextSubTable;
                    }

                    count = byteVal;
                    totalBits += 256;
                }
            }

            huffmanLen -= cumulative;

            try {
                if ((tableId & 16) != 0) {
                    tableId -= 16;
                    acTables[tableId] = table;
                } else {
                    dcTables[tableId] = table;
                }
            } catch (Exception e) {
                return 17;
            }
        }

        return 0;
    }

    private static final int readQuantTables() {
        int segmentLength = readSegment(false);
        int[] quantTable = null;

        while (segmentLength > 0) {
            if (segmentLength < 65) {
                return 22;
            }
            int headerByte = buffer[dataPos++] & 0xFF;
            int precision = headerByte >> 4;
            int tableId = headerByte & 15;
            if (precision != 0) {
                return 21;
            }

            if (tableId >= 4) {
                return 18;
            }

            quantTable = quantTables[tableId];
            if (quantTable == null) {
                quantTable = new int[64];
                quantTables[tableId] = quantTable;
            }

            for (int i = 0; i < 64; ++i) {
                quantTable[zigzagOrder[i]] = buffer[dataPos++] & 0xFF;
            }

            segmentLength -= 65;
        }

        if (segmentLength != 0) {
            return 22;
        }
        return 0;
    }

    private static final int readRestartInterval() {
        int segmentLength = readSegment(false);
        if (segmentLength != 2) {
            return 27;
        }
        restartInterval = (buffer[dataPos++] << 8 | buffer[dataPos++] & 0xFF);
        return 0;
    }

    // Only the DC coefficient of each 8x8 block is used, giving one pixel per block
    private static final void decodeScanData() {
        int bitBuffer = 0;
        int availableBits = 0;
        int dcY0 = 0;
        int dcCb = 0;
        int dcCr = 0;
        int Y0 = 0;
        int Y1 = 0;
        int Cb = 0;
        int Cr = 0;
        int qY = quantTables[quantTableIds[0]][0];
        int qCb = quantTables[quantTableIds[1]][0];
        int qCr = quantTables[quantTableIds[2]][0];
        int[] dcTable = compDcTables[0];
        int[] acTable = compAcTables[0];
        int[] outBuffer = pixels;
        int restartPending = 0;
        int component = 0;
        int outPos = JpegDecoder.outPos;
        int outRowStart = JpegDecoder.outRowStart;
        int outRowEnd = JpegDecoder.outRowEnd;

        while (true) {
            if (availableBits >= 8) {
                availableBits -= 8;
            } else {
                int temp = buffer[dataPos++];
                if (temp == -1 && buffer[dataPos++] != 0) {
                    temp = readMarkerByte();
                    if (errorCode != 0) {
                        if (errorCode != 1) {
                            return;
                        }
                        if (component == 0) {
                            restoreState(outPos, outRowStart, outRowEnd);
                            return;
                        }
                        restartPending = 1;
                    }
                }
                bitBuffer |= (temp & 255) << 16 - availableBits;
            }

            int msbIndex = dcTable[(bitBuffer & 16777215) >> 16];
            int valueBits;
            int valueBitCount;
            if (msbIndex < 65536) {
                int extended = bitBuffer << 8;
                int temp = buffer[dataPos++];
                if (temp == -1 && buffer[dataPos++] != 0) {
                    temp = readMarkerByte();
                    if (errorCode != 0) {
                        if (errorCode != 1) {
                            return;
                        }
                        if (component == 0) {
                            restoreState(outPos, outRowStart, outRowEnd);
                            return;
                        }
                        restartPending = 1;
                    }
                }
                extended |= (temp & 255) << 16 - availableBits;
                msbIndex = dcTable[msbIndex + ((extended & 16777215) >> 16)];
                int bitsToDrop = msbIndex >> 16;
                valueBits = extended << bitsToDrop - 8;
                valueBitCount = availableBits + (16 - bitsToDrop);
            } else {
                int bitsToDrop = msbIndex >> 16;
                valueBits = bitBuffer << bitsToDrop;
                valueBitCount = availableBits + (8 - bitsToDrop);
            }

            int dcSize = msbIndex & 255;
            for (; dcSize > valueBitCount; valueBitCount += 8) {
                int temp = buffer[dataPos++];
                if (temp == -1 && buffer[dataPos++] != 0) {
                    temp = readMarkerByte();
                    if (errorCode != 0) {
                        if (errorCode != 1) {
                            return;
                        }
                        if (component == 0) {
                            restoreState(outPos, outRowStart, outRowEnd);
                            return;
                        }
                        restartPending = 1;
                    }
                }
                valueBits |= (temp & 255) << 16 - valueBitCount;
            }

            int DC = (valueBits & 16777215) >> 24 - dcSize;
            if (DC < 1 << dcSize - 1) {
                DC += (-1 << dcSize) + 1;
            }

            availableBits = valueBitCount - dcSize;
            bitBuffer = valueBits << dcSize;

            // AC coefficients are read only to skip over them
            for (int count = 1; count < 64; count++) {
                if (availableBits >= 8) {
                    availableBits -= 8;
                } else {
                    int temp = buffer[dataPos++];
                    if (temp == -1 && buffer[dataPos++] != 0) {
                        temp = readMarkerByte();
                        if (errorCode != 0) {
                            if (errorCode != 1) {
                                return;
                            }
                            if (component == 0) {
                                restoreState(outPos, outRowStart, outRowEnd);
                                return;
                            }
                            restartPending = 1;
                        }
                    }
                    bitBuffer |= (temp & 255) << 16 - availableBits;
                }

                msbIndex = acTable[(bitBuffer & 16777215) >> 16];
                if (msbIndex < 65536) {
                    int extended = bitBuffer << 8;
                    int temp = buffer[dataPos++];
                    if (temp == -1 && buffer[dataPos++] != 0) {
                        temp = readMarkerByte();
                        if (errorCode != 0) {
                            if (errorCode != 1) {
                                return;
                            }
                            if (component == 0) {
                                restoreState(outPos, outRowStart, outRowEnd);
                                return;
                            }
                            restartPending = 1;
                        }
                    }
                    extended |= (temp & 255) << 16 - availableBits;
                    msbIndex = acTable[msbIndex + ((extended & 16777215) >> 16)];
                    int bitsToDrop = msbIndex >> 16;
                    bitBuffer = extended << bitsToDrop - 8;
                    availableBits += 16 - bitsToDrop;
                } else {
                    int bitsToDrop = msbIndex >> 16;
                    bitBuffer <<= bitsToDrop;
                    availableBits += 8 - bitsToDrop;
                }

                int symbol = msbIndex & 255;
                int run = symbol >> 4;
                int coefSize = symbol & 15;
                if (coefSize != 0) {
                    count += run;
                    for (; coefSize > availableBits; availableBits += 8) {
                        int temp = buffer[dataPos++];
                        if (temp == -1 && buffer[dataPos++] != 0) {
                            temp = readMarkerByte();
                            if (errorCode != 0) {
                                if (errorCode != 1) {
                                    return;
                                }
                                if (component == 0) {
                                    restoreState(outPos, outRowStart, outRowEnd);
                                    return;
                                }
                                restartPending = 1;
                            }
                        }
                        bitBuffer |= (temp & 255) << 16 - availableBits;
                    }
                    availableBits -= coefSize;
                    bitBuffer <<= coefSize;
                } else {
                    if (run != 15) {
                        break;
                    }
                    count += 15;
                }
            }

            int scaled;
            switch (component) {
                case 0:
                    dcY0 += DC;
                    scaled = (dcY0 * qY) >> 3;
                    Y0 = scaled + 128;
                    break;
                case 1:
                    dcY0 += DC;
                    scaled = (dcY0 * qY) >> 3;
                    Y1 = scaled + 128;
                    dcTable = compDcTables[1];
                    acTable = compAcTables[1];
                    break;
                case 2:
                    dcCb += DC;
                    Cb = (dcCb * qCb) >> 3;
                    dcTable = compDcTables[2];
                    acTable = compAcTables[2];
                    break;
                default: {
                    dcCr += DC;
                    Cr = (dcCr * qCr) >> 3;
                    int dB = (116130 * Cb) >> 16;
                    int dG = (22554 * Cb + 46802 * Cr) >> 16;
                    int dR = (91881 * Cr) >> 16;
                    int blue = Y0 + dB;

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue > 255) {
                        blue = 255;
                    }

                    int green = Y0 - dG;

                    if (green < 0) {
                        green = 0;
                    } else if (green > 255) {
                        green = 255;
                    }

                    int red = Y0 + dR;

                    if (red < 0) {
                        red = 0;
                    } else if (red > 255) {
                        red = 255;
                    }

                    outBuffer[outPos++] = red << 16 | green << 8 | blue;
                    blue = Y1 + dB;

                    if (blue < 0) {
                        blue = 0;
                    } else if (blue > 255) {
                        blue = 255;
                    }

                    green = Y1 - dG;

                    if (green < 0) {
                        green = 0;
                    } else if (green > 255) {
                        green = 255;
                    }

                    red = Y1 + dR;

                    if (red < 0) {
                        red = 0;
                    } else if (red > 255) {
                        red = 255;
                    }

                    if (colorMode == 18) {
                        outBuffer[outRowStart++] = red << 16 | green << 8 | blue;
                        if (outPos == outRowEnd) {
                            outPos += outWidth;
                            outRowStart += outWidth;
                            outRowEnd = outRowStart;
                        }
                    } else {
                        outBuffer[outPos++] = red << 16 | green << 8 | blue;
                    }

                    component = 0;
                    dcTable = compDcTables[0];
                    acTable = compAcTables[0];
                    if (restartPending == 0) {
                        continue;
                    }

                    restoreState(outPos, outRowStart, outRowEnd);
                    return;
                }
            }

            ++component;
        }
    }

    private static final void restoreState(int pos,
                                           int rowStart,
                                           int rowEnd) {
        buffer = savedBuffer;
        dataPos = savedDataPos;
        outPos = pos;
        outRowStart = rowStart;
        outRowEnd = rowEnd;
    }

    public static Image decode(StorageConnection file, int width, int height, boolean returnImage) throws Exception {
        if (busy) {
            throw new IllegalStateException("In use");
        }
        busy = true;
        targetHeight = height;
        targetWidth = width;

        try {
            input = file.openDataInputStream();
            bytesLeft = (int) file.fileSize();
        } catch (Exception e) {
            release();
            return null;
        }

        runDecoder();
        switch (errorCode) {
            case 0:
            case 2:
                break;
            case 1: {
                try {
                    input.close();
                    input = file.openDataInputStream();
                } catch (Exception e) {
                    release();
                    return null;
                }

                Image sourceImage;
                try {
                    sourceImage = Image.createImage(input);
                } finally {
                    release();
                }
                Image tempImage;
                if (sourceImage.getHeight() > sourceImage.getWidth()) {
                    tempImage = ImageLoader.scaleImage(sourceImage, 128, 160);
                } else {
                    tempImage = ImageLoader.scaleImage(sourceImage, 160, 128);
                }
                System.gc();
                return tempImage;
            }
            case 3:
                release();
                outWidth = image.getWidth();
                outHeight = image.getHeight();
                if (returnImage) {
                    return image;
                }
                pixels = new int[outWidth * outHeight];
                image.getRGB(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
                image = null;
                break;
            default: {
                int decoderStatus = errorCode;
                release();
                throw new Exception("Decoding error = " + decoderStatus);
            }
        }

        if (returnImage) {
            if ((targetWidth * targetHeight > pixels.length || targetWidth == 0 && targetHeight == 0)
                    && pixels.length <= 12288) {
                doubleImage(pixels, outWidth, outHeight);
            }

            Image result = Image.createRGBImage(pixels, outWidth, outHeight, false);
            release();
            return result;
        }
        return null;
    }

    private static final int checkJpegStart() {
        try {
            input.readFully(headerBuf, 0, 2);
            bytesLeft -= 2;
            return headerBuf[0] == -1 && headerBuf[1] == -40 ? 0 : 9;
        } catch (IOException e) {
            return 20;
        }
    }

    public static void reset() {
        input = null;
        pixels = null;
        outWidth = 0;
        outHeight = 0;
        targetWidth = 0;
        targetHeight = 0;
        errorCode = 0;
        busy = false;
    }

    private static final void assignTables() {
        for (int i = 0; i < scanComponentCount; ++i) {
            compDcTables[i] = dcTables[dcTableIds[i]];
            compAcTables[i] = acTables[acTableIds[i]];
        }

    }

    private static final void buildScanTables() {
        for (byte index = 0; index < componentCount; ++index) {
            int[] table = quantTables[quantTableIds[index]];
            switch (frameType) {
                case 0:
                    scanQuantTables[index] = table;
                    break;
                default:
                    break;
            }
        }

    }

    private static final byte allocateOutput() {
        // One pixel a block, in whole MCUs: 16x8 pixels for colorMode 33 (2x1), 8x16 for 18 (1x2)
        int across = colorMode >> 4;
        int down = colorMode & 15;
        outWidth = (frameWidth + (across << 3) - 1) / (across << 3) * across;
        outHeight = (frameHeight + (down << 3) - 1) / (down << 3) * down;
        scaleDivisor = 1;
        if (targetHeight != 0) {
            scaleDivisor = outHeight / targetHeight;
        }

        if (scaleDivisor > 1 && restartInterval == outWidth >> 1) {
            int save = outHeight;
            outHeight /= scaleDivisor;
            if (outHeight * scaleDivisor < save) {
                ++outHeight;
            }
        }

        pixels = new int[outWidth * outHeight];
        outputPos = 0;
        return 0;
    }

    private static final void decodeImage() {
        allocateOutput();
        frameType = 0;
        assignTables();
        buildScanTables();
        buffer = new byte[65537];
        fillBuffer();
        if (errorCode == 0) {
            dataPos = 0;
            outPos = 0;
            outRowStart = outWidth;
            outRowEnd = outWidth;
            if (scaleDivisor > 1 && restartInterval == outWidth >> 1) {
                do {
                    decodeScanData();
                    if (errorCode == 1) {
                        skipRestartIntervals(scaleDivisor - 1);
                    }
                } while (errorCode == 1);
            } else {
                do {
                    decodeScanData();
                } while (errorCode == 1);
            }
        }

    }

    private static final int parseMarkers() {
        int status = 0;
        if ((flags & 1) == 0) {
            status = checkJpegStart();
        }

        while (true) {
            if (status != 0) {
                if (status != 0) {
                    errorCode = status;
                }

                return status;
            }

            switch (readMarker()) {
                case -64:
                    status = readFrameHeader();
                    break;
                case -63:
                case -62:
                case -61:
                case -59:
                case -58:
                case -57:
                case -56:
                case -55:
                case -54:
                case -53:
                case -51:
                case -50:
                case -49:
                    status = 15;
                    break;
                case -52:
                    status = 15;
                    break;
                case -48:
                case -47:
                case -46:
                case -45:
                case -44:
                case -43:
                case -42:
                case -41:
                case -36:
                case 1:
                    return 14;
                case -40:
                    status = markStartSeen();
                    break;
                case -39:
                    return 3;
                case -38:
                    status = readScanHeader();
                    if (status == 0) {
                        return 2;
                    }
                    break;
                case -37:
                    status = readQuantTables();
                    break;
                case -35:
                    status = readRestartInterval();
                    break;
                case -31:
                    status = checkExifThumbnail();
                    break;
                case -32:
                case -30:
                case -29:
                case -28:
                case -27:
                case -26:
                case -25:
                case -24:
                case -23:
                case -22:
                case -21:
                case -20:
                case -19:
                case -18:
                case -17:
                    readSegment(true);
                    status = 0;
                    break;
                case -60:
                    status = readHuffmanTables();
                    break;
                case -2:
                    readSegment(true);
                    status = 0;
                    break;
                default:
                    return 19;
            }
        }
    }

    private static final int readMarkerByte() {
        int markerByte = buffer[dataPos - 1];
        if (markerByte == -1) {
            if (dataPos == bufferEnd + 2) {
                byte firstByte = fillBuffer();
                if (firstByte != -1) {
                    return firstByte;
                }

                markerByte = buffer[dataPos++];
            } else {
                if (dataPos != bufferEnd + 1) {
                    errorCode = 14;
                    return -1;
                }

                markerByte = fillBuffer();
            }
        }

        switch (markerByte) {
            case -48:
            case -47:
            case -46:
            case -45:
            case -44:
            case -43:
            case -42:
            case -41:
                savedBuffer = buffer;
                savedDataPos = dataPos;
                buffer = dummyBuffer;
                dataPos = 0;
                errorCode = 1;
                markerByte = 0;
                break;
            case -39:
                errorCode = 2;
                break;
            case -36:
                errorCode = 14;
            default:
                errorCode = 14;
                markerByte = -1;
                break;
            case 0:
                markerByte = -1;
                break;
        }
        return markerByte;
    }

    private static final int readMarkerSegment() {
        try {
            input.readFully(headerBuf, 0, 2);
            int length = (headerBuf[0] << 8 & '\uff00' | headerBuf[1] & 255) - 2;
            if (length < 0) {
                errorCode = 14;
                return -1;
            }
            buffer = new byte[length + 2];
            dataPos = 0;
            input.readFully(buffer, 0, length);
            bytesLeft -= length + 2;
            return length;
        } catch (IOException e) {
            errorCode = 20;
            return -1;
        }
    }

    private static final byte fillBuffer() {
        errorCode = 0;
        bufferEnd = -1;

        try {
            int bytes = bytesLeft < 65535 ? bytesLeft : 65535;
            bufferEnd = input.read(buffer, 0, bytes);
            bytesLeft -= bufferEnd;
        } catch (IOException e) {
            bufferEnd = -1;
        }

        if (bufferEnd == -1) {
            errorCode = 20;
            return -1;
        } else {
            dataPos = 0;
            buffer[bufferEnd] = -1;
            buffer[bufferEnd + 1] = -1;
            return buffer[dataPos++];
        }
    }

    private static final int readMarker() {
        try {
            input.readFully(headerBuf, 0, 2);
            bytesLeft -= 2;
            if (headerBuf[0] != -1) {
                errorCode = 14;
            }

            return headerBuf[1];
        } catch (IOException e) {
            errorCode = 20;
            return 0;
        }
    }

    private static final int readSegment(boolean skip) {
        try {
            input.readFully(headerBuf, 0, 2);
            int length = (headerBuf[0] << 8 & '\uff00' | headerBuf[1] & 255) - 2;
            if (length < 0) {
                errorCode = 14;
                return -1;
            }
            buffer = new byte[length];
            dataPos = 0;
            input.readFully(buffer, 0, length);
            bytesLeft -= length + 2;
            return length;
        } catch (IOException e) {
            errorCode = 20;
            return -1;
        }
    }

    public static void release() {
        pixels = null;
        outWidth = 0;
        outHeight = 0;
        targetWidth = 0;
        targetHeight = 0;
        errorCode = 0;
        busy = false;
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }

            input = null;
        }

        System.gc();
    }

    // Skips the given number of restart intervals in the entropy-coded data
    private static final void skipRestartIntervals(int count) {
        int remaining = count;
        while (remaining != 0) {
            while (buffer[dataPos++] != -1) {
            }
            if (buffer[dataPos++] != 0) {
                readMarkerByte();
                if (errorCode == 0) {
                    continue;
                }
                if (errorCode != 1) {
                    return;
                }
                buffer = savedBuffer;
                dataPos = savedDataPos;
                remaining--;
            }
        }
    }

    private static final int readFrameHeader() {
        int length = readSegment(false);
        if ((flags & 2) != 0) {
            return 8;
        } else if (length < 6) {
            return 24;
        } else {
            precision = buffer[dataPos++];
            frameHeight = (char) (buffer[dataPos++] << 8 | buffer[dataPos++] & 255);
            frameWidth = (char) (buffer[dataPos++] << 8 | buffer[dataPos++] & 255);
            componentCount = buffer[dataPos++];
            length -= 6;
            if (frameHeight > '\u0000' && frameWidth > '\u0000' && componentCount > 0 && componentCount <= 4) {
                if (frameHeight * frameWidth > maxPixels) {
                    if (length != componentCount * 3) {
                        return 24;
                    } else {
                        for (byte index = 0; index < componentCount; ++index) {
                            componentIndexes[index] = index;
                            componentIds[index] = buffer[dataPos++];
                            char sampling = (char) (buffer[dataPos++] & 255);
                            if (componentIds[index] == 1) {
                                colorMode = sampling;
                                if (sampling != 33 && sampling != 18) {
                                    return 23;
                                }
                            } else if (sampling != 17) {
                                return 23;
                            }

                            hSampling[index] = (byte) (sampling >> 4 & 15);
                            vSampling[index] = (byte) (sampling & 15);
                            quantTableIds[index] = buffer[dataPos++];
                            if (quantTableIds[index] < 0 || quantTableIds[index] >= 4) {
                                return 18;
                            }
                        }

                        flags |= 2;
                        return 0;
                    }
                } else {
                    return 1;
                }
            } else {
                return 10;
            }
        }
    }

    private static final int markStartSeen() {
        if ((flags & 1) != 0) {
            return 8;
        }
        flags |= 1;
        return 0;
    }

    private static final int readScanHeader() {
        if ((flags & 2) == 0) {
            return 12;
        }
        int length = readSegment(false);
        if (length < 1) {
            return 26;
        }
        scanComponentCount = buffer[dataPos++];
        if (length == 4 + scanComponentCount * 2 && scanComponentCount >= 1 && scanComponentCount <= 4) {
            for (int i = 0; i < scanComponentCount; ++i) {
                int componentId = buffer[dataPos++] & 255;
                int tableSelector = buffer[dataPos++] & 255;

                int index;
                for (index = 0; index < componentCount; ++index) {
                    if (componentId == componentIds[index]) {
                        if ((tableSelector >> 4 & 15) >= 4 || (tableSelector & 15) >= 4) {
                            return 17;
                        }
                        dcTableIds[index] = (byte) (tableSelector >> 4 & 15);
                        acTableIds[index] = (byte) (tableSelector & 15);
                        break;
                    }
                }

                if (index == componentCount) {
                    return 13;
                }
            }

            spectralStart = buffer[dataPos++];
            spectralEnd = buffer[dataPos++];
            int approximation = buffer[dataPos++] & 255;
            successiveHigh = (byte) (approximation >> 4 & 15);
            successiveLow = (byte) (approximation & 15);
            restartCounter = 0;
            ++scanCount;
            return 0;
        } else {
            return 26;
        }
    }

    static {
        componentIds = new byte[4];
        componentIndexes = new byte[4];
        hSampling = new byte[4];
        vSampling = new byte[4];
        quantTableIds = new byte[4];
        dcTableIds = new byte[4];
        acTableIds = new byte[4];
        scanComponentCount = 0;
        componentCount = 0;
        restartCounter = 0;
        scanCount = 0;
        maxTables = 4;
        quantTables = new int[4][];
        busy = false;
        maxPixels = 307200;
        colorMode = 33;
        bytesLeft = 0;
        targetHeight = 0;
        targetWidth = 0;
        dummyBuffer = new byte[16];
        headerBuf = new byte[2];
        acTables = new int[4][];
        dcTables = new int[4][];
        compDcTables = new int[10][];
        compAcTables = new int[10][];
        outPos = 0;
        outRowStart = 0;
        outRowEnd = 0;
        frameType = 0;

        scanQuantTables = new int[4][];
        scaleDivisor = 1;
    }
}
