/*
 * Holds four long coordinates and writes them to a data stream in the order startY, endY, endX,
 * startX, which the stream constructor reads back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Rect
{
    private long endY;
    private long startY;
    private long endX;
    private long startX;

    /**
     * Arguments come as endY, startY, endX, startX, which differs from the stream order.
     */
    public Rect(long endY, long startY, long endX, long startX)
    {
        this.endY = endY;
        this.startY = startY;
        this.endX = endX;
        this.startX = startX;
    }

    public Rect(DataInputStream in) throws Exception
    {
        startY = in.readLong();
        endY = in.readLong();
        endX = in.readLong();
        startX = in.readLong();
    }

    public long getEndY()
    {
        return endY;
    }

    public long getEndX()
    {
        return endX;
    }

    public long getStartY()
    {
        return startY;
    }

    public long getStartX()
    {
        return startX;
    }

    /**
     * Writes the four longs in the stream order read above. An IOException is swallowed, so the
     * caller gets no signal of failure.
     */
    public void write(DataOutputStream out)
    {
        try
        {
            out.writeLong(getStartY());
            out.writeLong(getEndY());
            out.writeLong(getEndX());
            out.writeLong(getStartX());
        }
        catch (IOException e)
        {
        }
    }
}
