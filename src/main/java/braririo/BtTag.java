package braririo;

/**
 * User adds a tag in a message. 
 * The MessageReciever sends whole Message object to the corresponding listeners.
 */
public class BtTag {
	/**
	 * Type codes passed as tagType. The default value should be the matching wrapper object.
	 */
	public static final int BIT_FLAG = 0; //boolean type corresponds to bit tag type
	public static final int INT_VALUE = 1; // integer type
	public static final int FLOAT_VALUE = 2; // float type
	public static final int STRING = 3; // string value

	/**
	 * Number of type codes above, 0 to 3.
	 */
	public static int NO_TAG_TYPES = 4;

	private final String name; //should always be serializable
	private final int type; //should always be serializable
	private boolean isControlTag;
	final Object defaultVal;

	/**
	 * Creates a BtTag. 
	 *@param tagName for this new tag.
	 * @param tagType The native type of the tag, should always be serializable. 
	 * Especially make shure when using string tag does not exceed the seroalizable biffer.
	 * @param defaultValue The object you want initially to be shown for tags not set. 
	 * One o the Integer, Float or Boolean Java wrapper class objects
	 */
	public BtTag(String tagName, int tagType, Object defaultValue)
	{
		// Stores its own copy of the name string.
		name = new String(tagName);
		type = tagType;
		defaultVal=defaultValue;
		isControlTag=false;
	}
	
	/**
	 * Sets a control bit on tag, on tags, the Handler can access.
	 */
	public void setControlTag(){
		// Marks the tag as one the handler can access.
		isControlTag=true;
	}
	
	/**
	 * Tells whether this tag is a control tag.
	 */
	public boolean isControlTag(){
		return isControlTag;
	}
	
	final Object getDefault(){
		return defaultVal;
	}
	final String getName()
	{
		return name;
	}
	final int getType()
	{
		return type;
	}
}
