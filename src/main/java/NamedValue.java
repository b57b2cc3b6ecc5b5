/**
 * Holds either a typed name/value pair, optionally with a timestamp, or an arbitrary payload with
 * a type. The three-argument constructor leaves timed false and time zero, while the four-argument
 * one sets timed. The payload constructors leave name and value null, and default type to -1 when
 * none is given.
 */
public class NamedValue
{
  private int type;
  private String name;
  private String value;
  private long time;
  private boolean timed;
  private Object payload;
  
  public NamedValue()
  {
	  this(-9, null, null);
  }

  public NamedValue(int type, String name, String value, long time)
  {
    this.type = type;
    this.name = name;
    this.value = value;
    this.time = time;
    this.timed = true;
  }

  public NamedValue(int type, String name, String value)
  {
    this.type = type;
    this.name = name;
    this.value = value;
    this.timed = false;
  }
  
  public NamedValue(Object payload)
  {
    this.type = -1;
    this.payload = payload;
  }

  public NamedValue(Object payload, int type)
  {
    this.type = type;
    this.payload = payload;
  }

  public String getName()
  {
    return this.name;
  }

  public int getType()
  {
    return this.type;
  }

  public String getValue()
  {
    return this.value;
  }

  public long getTime()
  {
    return this.time;
  }

  public boolean isTimed()
  {
    return this.timed;
  }
  
  public Object getPayload()
  {
    return this.payload;
  }

  /**
   * Compares name and value case-insensitively, treating two nulls as equal, plus type. Time,
   * timed and payload are ignored, so payload-only objects of the same type compare equal.
   */
  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;
    NamedValue other = (NamedValue)obj;
    if (this.name == null ? other.getName() != null : !this.name.equalsIgnoreCase(other.getName()))
      return false;
    if (this.value == null ? other.getValue() != null : !this.value.equalsIgnoreCase(other.getValue()))
      return false;
    if (this.type != other.getType())
      return false;
    return true;
  }
}
