/**
 * Record with seven fields at indices 0 to 6: a long type code at 0, a text value at 1 and five
 * long flags at 2 to 6, matching getCount's 7. One constructor attaches an existing RecordSet
 * without touching its fields. The other first gives every index a default (0 or "") and only then
 * calls load with the given type and block. Flag getters read the long at their index.
 */
public class Participant
extends RecordStoreBase
{

    // indices of the record's fields
    int typeCode;
    int fourthFlagField;
    int fifthFlagField;
    int firstFlagField;
    int textField;
    int thirdFlagField;
    int secondFlagField;

    public Participant(long timeout)
    {
        // Delegates with -1L as the type and the timeout as the block argument.
        this(-1L, timeout);
    }

    public Participant(RecordSet set)
    {
        typeCode = 0;
        textField = 1;
        firstFlagField = 2;
        secondFlagField = 3;
        thirdFlagField = 4;
        fourthFlagField = 5;
        fifthFlagField = 6;
        store = set;
    }

    public Participant(long type, long block)
    {
        typeCode = 0;
        textField = 1;
        firstFlagField = 2;
        secondFlagField = 3;
        thirdFlagField = 4;
        fourthFlagField = 5;
        fifthFlagField = 6;
        // Defaults are set in index order before load runs, so each of the seven slots has a value
        // whatever load then fills.
        setRecord(new LongValue(typeCode, 0L));
        setRecord(new TextProperty(textField, ""));
        setRecord(new LongValue(firstFlagField, 0L));
        setRecord(new LongValue(secondFlagField, 0L));
        setRecord(new LongValue(thirdFlagField, 0L));
        setRecord(new LongValue(fourthFlagField, 0L));
        setRecord(new LongValue(fifthFlagField, 0L));
        load(type, block);
    }

    public long getClassId()
    {
        return 1537L;
    }

    public long getTypeValue()
    {
        return getLongValue(typeCode);
    }

    public String getTextValue()
    {
        return getString(textField);
    }

    protected int getCount()
    {
        return 7;
    }

    protected long getState()
    {
        return RecordSet.MIN_SIZE;
    }

    protected long getVersion()
    {
        return 1L;
    }

    public boolean isFifthFlagSet()
    {
        // True only for exactly 1; any other value, for example 2, reads as not set.
        return getLongValue(fifthFlagField) == 1L;
    }

    public boolean isFirstFlagSet()
    {
        return getLongValue(firstFlagField) == 1L;
    }

    public boolean isThirdFlagSet()
    {
        return getLongValue(thirdFlagField) == 1L;
    }

    public boolean isSecondFlagSet()
    {
        return getLongValue(secondFlagField) == 1L;
    }
}
