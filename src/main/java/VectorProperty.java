import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A property holding a Vector of child entries.
 */
public class VectorProperty
    extends AbstractEntry
{
    private Vector children;

    /**
     * the type of entries in the vector
     */
    private long containerType;

    ByteArrayOutputStream dataStream;
    ByteArrayOutputStream indexStream;
    ByteArrayOutputStream outputStream;

    /**
     * Create a new vector entry from the given byte array (in the layout produced by the method buildBytes).
     *
     * @param predecessor_id The id passed to the superclass.
     * @param data The byte array to create the vector from.
     */
    public VectorProperty(long predecessor_id, byte[] data)
    {
        this(predecessor_id, 0L, new Vector());
        if (data.length < 4)
        { // return an empty vector if the array is too short
                return;
        }
        readChildren(data);
    }

    /**
     * Create a new vector with an empty Vector of children.
     *
     * @param predecessor_id
     */
    public VectorProperty(long predecessor_id, long containerType)
    {
        this(predecessor_id, containerType, new Vector());
    }

    /**
     * Create a new vector with the given Vector of children
     *
     * @param predecessor_id
     * @param children
     */
    public VectorProperty(long predecessor_id, long containerType, Vector children)
    {
        super(predecessor_id);
        this.containerType = containerType;
        this.children = children;
        setId(8L);
        if (children.size() > 1)
        {
            onCreated();
        }
    }

    private void readChildren(byte[] data)
    {
        // read the "type" and "dataStream" sizes
        byte[] field1 = new byte[4];
        int pos = 0;
        if (data.length < 12)
        {
            return;
        }
        System.arraycopy(data, pos+=4, field1, 0, 4);
        containerType = (int) ByteCodec.fromLongBytes(field1);
        System.arraycopy(data, pos+=4, field1, 0, 4);
        int childTableLength = (int) ByteCodec.fromLongBytes(field1);
        if (childTableLength == 0)
        {
            return; // ok, we only wanted to have the type set
        }
        if (childTableLength < 0 || childTableLength % 4 != 0 || childTableLength > data.length - (pos + 8))
        {
            return;
        }
        // extract the dataStream for the children
        int[] offsets = new int[childTableLength/4];
        byte[] childTable = new byte[childTableLength];
        System.arraycopy(data, pos+=4, childTable, 0, childTableLength);
        for (int i = 0, j=0; i < childTable.length; i+=4)
        {
            System.arraycopy(childTable, i, field1, 0, 4);
            offsets[j++] = (int) ByteCodec.fromLongBytes(field1);
        }
        
        int childDataLength = pos+childTableLength;  // size of field indicating size of child dataStream block
        System.arraycopy(data, childDataLength, field1, 0, 4);
        int dataLength = (int) ByteCodec.fromLongBytes(field1);
        if (dataLength < 0 || dataLength > data.length - childDataLength - 4)
        {
            return;
        }
        for (int i = 0; i < offsets.length; i++)
        {
            if (offsets[i] < 0 || offsets[i] > dataLength || (i > 0 && offsets[i] < offsets[i-1]))
            {
                return;
            }
        }
        byte[] childData = new byte[dataLength];
        // childData
        System.arraycopy(data, childDataLength+=4, childData, 0, dataLength);

        int cPos = childDataLength+dataLength;
        // extract child nodes
        int k=0;
        byte[] itemData;
        for (int i=0; i<offsets.length; i++)
        {
            if(i < offsets.length-1)
            {   // it's not the last child --> calc. length
                int tempLength = offsets[i+1] - offsets[i];
                itemData = new byte[tempLength];
                System.arraycopy(childData, offsets[i], itemData, 0, itemData.length);
            }
            else
            {   // the last child extends to the end of the block
                int tempLength = childData.length - offsets[i];
                itemData = new byte[tempLength];
                System.arraycopy(childData, offsets[i], itemData, 0, itemData.length);
            }
            
            switch ((int)containerType)
            {
                case 1:
                    readEntry(itemData, i);
                    break;
                case 2:
                    children.addElement(new TextProperty(itemData));
                    break;
                case 9:
                    children.addElement(new EncodedRecord(itemData));
                    break;
                default:
                    break;
            }     
        }
    }

    private byte[] buildBytes()
    {
        dataStream = new ByteArrayOutputStream();
        indexStream = new ByteArrayOutputStream();
        outputStream = new ByteArrayOutputStream();
        
        try
        {
            dataStream.write(ByteCodec.toBytes(containerType));  // Schreibe type in den Stream
            int tableSize = children.size()*4;
            dataStream.write(ByteCodec.toBytes(tableSize));    // Schreibe Anzahl Bytes des Adrestable-Bereichs in den Stream
            if(tableSize == 0) {
                // We have only the containerType as payload
                dataStream.write(ByteCodec.toBytes(0L)); // no data
                
                outputStream.write(ByteCodec.toBytes(dataStream.toByteArray().length));
                outputStream.write(dataStream.toByteArray());
                return outputStream.toByteArray();
            }

            for (int i = 0; i < children.size(); i++)
            {   // Relative Adresse der Kinder (als byte[]) in den Stream schreiben
                dataStream.write(ByteCodec.toBytes(indexStream.size()));
                // Kinder als byte-Array an den Stream anheften
                switch ((int)containerType)
                {
                    case 1:
                        indexStream.write(((SizedBytesItem) children.elementAt(i)).serialize());
                        break;
                    case 2:
                        indexStream.write(((TextProperty) children.elementAt(i)).serialize());
                        break;
                    case 9:
                        indexStream.write(((EncodedRecord) children.elementAt(i)).serialize());
                        break;
                    default:
                        break;
                }
            }

            dataStream.write(ByteCodec.toBytes(indexStream.size()));    // Schreibe Anzahl Bytes des Kinder-Bereichs in den Stream
            dataStream.write(indexStream.toByteArray());                // Kinder-Bereich in den Stream übernehmen
            
            outputStream.write(ByteCodec.toBytes(dataStream.toByteArray().length));  // Gesamtgröße in den Stream anheften
            outputStream.write(dataStream.toByteArray());               // Gesamten dataStream übernehmen
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return outputStream.toByteArray();
    }

    public AbstractEntry childAt(int i)
    {
        return (AbstractEntry) this.children.elementAt(i);
    }

    /**
     * Returns the child items.
     *
     * @return A Vector of child entries.
     */
    public Vector getChildren() {
            return children;
    }

    public int childCount()
    {
        return children.size();
    }

    public int checksum(int seed)
    {
        return DataPart.checksum(seed, serialize());
    }

    public long getByteSize()
    {
        return serialize().length;
    }

    public void insertChild(int i, AbstractEntry child)
    {
        children.insertElementAt(child, i);
    }

    /**
     * Set's the child-items of this vector to the given Vector.
     *
     * @param children - The child entries for this vector.
     */
    public void setChildren(Vector children) {
            this.children = children;
    }
    
    private void onCreated() {}

    private void readEntry(byte[] data, long id)
    {
        int pos = 0; // position in byte-array, advances always by the block length in one step
        byte[] longField = new byte[4];
        if (data.length < 12)
        {
            return;
        }
        
        System.arraycopy(data, pos, longField, 0, 4);
        long r1 = (long) ByteCodec.fromLongBytes(longField);

        System.arraycopy(data, pos+=4, longField, 0, 4);
        long r2 = (long) ByteCodec.fromLongBytes(longField);
        
        // size of the following string block
        System.arraycopy(data, pos+=4, longField, 0, 4);
        int length = (int) ByteCodec.fromLongBytes(longField);
        
        String fileName;
        if(length > 0)
        {   // block length available, get out the data
            int nameLength = (int) (length * ByteCodec.getProtocolVersion());
            if (nameLength < 0 || nameLength > data.length - (pos + 4))
            {
                return;
            }
            byte[] fileNameBytes = new byte[nameLength];
            System.arraycopy(data, pos+=4, fileNameBytes, 0, fileNameBytes.length);
            fileName = ByteCodec.toText(fileNameBytes);
        }
        else
        {   // empty block
            fileName = "";
        }
        
        children.addElement(new SizedBytesItem( id, 
                                                r1, 
                                                r2,
                                                fileName));
    }

    public void write(PacketWriter pWriter) throws Exception {
            pWriter.writeChunk(buildBytes());
    }


    public byte[] serialize() {
            return buildBytes();
    }
}
