package braririo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/*<BRARIRIO message definition>
 * A message is defined by a sequence of tags (name=value).<br>
 * Tag types: 0 = boolean, 1 = integer, 2 = float, 3 = string.<br>
 * Data is stored to a Hashtable <tagName(in a BtTag class),value>
 */
public abstract class AbstractMessage {
	/** used in the process of masking boolean flags.*/
	private static final byte FLAGS_MASKS[] = new byte[]{1,2,4,8,16,32,64,-128};
	
	/**creation of hash table for tags.*/
	private Hashtable tags;
	/**creation of hash table for control bit tags.
	 * Control bit tags are also BtTag elements.
	 */
	private Hashtable controlBitTags;
	/** creation of vectors holding different types of tags.*/
	private Vector tagsForType[];
	/**holds the number of bytes to be used for 8/bit boolean flags.*/
	private int noBytesForBitFlags=0;
	
	
	/**boolean tag that denotes whether the message is a base one
	 * or not.
	 */
	final protected static BtTag isBase = new BtTag("isBase", BtTag.BIT_FLAG, new Boolean(false));
	
	/**
	 * When this is null, control bits and absent values are taken from each tag's default instead
	 * of a base message.
	 */
	AbstractMessage baseMessage=null;
		
		
	/*<AbstractMessage Constructor>
	 * This class is abstract and NOT to be instantiated directly.
	 * All basic tags are added; for example, isBase. This constructor
	 * does not copy a message, but creates a new one.
	 */
	public AbstractMessage(){
		// isBase is added first, so it takes flag bit 0 of byte 0 in messages built here. It is a
		// static tag shared by every message as a key.
		init();
		//add basic tags
		try{
			//by default the message is not a Base message
			addTag(isBase, false);
		}
		catch(Exception e){
			System.out.println("AbstractMessage: exception in constructor "+e.getMessage());
		}
		
	}
	
	
	
	/*<AbstractMessage Constructor-AbstractMessage m>
	 * This constructor returns a copy of the message m.
	 * m is the message to be copied.
	 * The new message has the same tags, meaning
	 * that the tags are created and placed at the same vectors as in m.
	 */
	public AbstractMessage(AbstractMessage m){	
		init();
		for(int i=0;i<BtTag.NO_TAG_TYPES;i++){
			int tagsNo = m.tagsForType[i].size();
			for (int j=0;j<tagsNo;j++){
				BtTag tag = (BtTag)m.tagsForType[i].elementAt(j);
				try{
					addTag(tag, false);
					// Type 0 is visited first, so the control tags are already added before the
					// int, float and string tags that point to them. Values are shared with m, and
					// they are immutable wrappers or strings.
					coreSetTag(tag,m.tags.get(tag));
					if (!tag.isControlTag()&&(i!=BtTag.BIT_FLAG))
						controlBitTags.put(tag, m.controlBitTags.get(tag));
				}
				catch (Exception e){
					System.out.println("abstractMessage:copy constructor exception:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		System.out.println("abstractMessage:THE COPY MESSAGE IS");
		printMessage();
	}
	
	/**<isBaseMessage>
	 * Determines whether the message is base or not
	 * @return  true or false 
	 */
	boolean isBaseMessage(){
		return getTagBool(isBase);
	}
	
	/**
	 * @param base
	 */
	public  void setBase(boolean base){
		// isBase travels as an ordinary flag in the bit field.
		setTagBool(isBase,base);
		
	}
	
	
	/**
	 * Set the base message explicitly and recalculate the control tags
	 * of all non-boolean tags against it.
	 * @param m the base message
	 */
	public void setBaseMessage(AbstractMessage m){
		baseMessage = m;
		// Starts at type 1 because boolean tags have no control bit and are always transported.
		// The base must hold every non-boolean tag of this message, or the null it returns fails
		// in the comparison.
		for(int i=BtTag.INT_VALUE;i<BtTag.NO_TAG_TYPES;i++){
			int tagsNo = tagsForType[i].size();
			for (int j=0;j<tagsNo;j++){
				BtTag tag = (BtTag)tagsForType[i].elementAt(j);
				try{
					calculateAndSetControlTag(tag,tags.get(tag));
				}
				catch (Exception e){
					System.out.println("abstractMessage:copy constructor exception:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	/** 
	 * Initialize the message. Used in the constructor.
	 */
	private void init(){
		noBytesForBitFlags = 0;
		tags = new Hashtable();
		controlBitTags= new Hashtable();
		// There is one vector per tag type, indexed by the type code 0 to 3.
		tagsForType = new Vector[BtTag.NO_TAG_TYPES];
		for (int i=0;i<BtTag.NO_TAG_TYPES;i++)
			tagsForType[i] = new Vector();		
	}
	
	
	/**
	 * Core method to place a tag to the hash table holding the messages data.
	 * @param tag : tag adress
	 * @param value : the value of the tag
	 */
	private void coreSetTag(BtTag tag, Object value){
		tags.put(tag,value);
	}
	
	/**
	* Method that sets a tag to a value.
	* @param tag : the tag id
	* @param value : the specified value
	* @throws Exception if the tag does not exist or has no correct type
	*/
	public void setTag(BtTag tag, Object value) throws Exception{
		//1.check whether there is a tag for the specified
		if (tags.get(tag)==null)
			throw new Exception ("abstractMessage:Tag "+tag.getName()+"  no specified excpetion");
		//2.check value against the tag
		switch(tag.getType()){
			// The casts throw ClassCastException on a value of the wrong type, before anything is
			// stored.
			case BtTag.BIT_FLAG:
				setTagBoolean(tag,(Boolean)value);
				break;
			case BtTag.INT_VALUE:
				setTagInteger(tag,(Integer)value);
				break;
			case BtTag.FLOAT_VALUE:
				setTagFloat(tag,(Float)value);
				break;
			case BtTag.STRING:
				setTagString(tag,(String)value);
				break;
			default:
				throw new Exception ("abstractMessage:Tag "+tag.getName()+"  no correct type specified excpetion");
		}
		
		/*
		 * 3. set the value to the tag
		 */
		coreSetTag(tag, value);
	}
	
	
	
	/**
	 * Method that inserts a specified tag with its default value to the message
	 * and to the vector of its type.<br>
	 * @param tag : the tag id 
	 * @param useControl : denotes whether the message uses or not a control tag
	 * along with the specified tag.
	 * @throws Exception if the specification was not successfull.
	 */
	public void addTag(BtTag tag, boolean useControl) throws Exception{
					
		/*
		 * 1. check whether the tag is already "placed"
		 */
		if (tags.get(tag)!=null)
			throw new Exception ("abstractMessage:Tag already placed exception for tag "+tag.getName());

		BtTag controlBitTag = null ;
		/*
		 * 2. if tag is not of the bool type and uses control tags then create the id of the
		 * control bit tag.
		 */
		if ((tag.getType()!=BtTag.BIT_FLAG)&&useControl){
			// The control tag is named after its tag with "_control_bit_tag" appended and starts
			// as false.
			controlBitTag = new BtTag(tag.getName()+"_control_bit_tag",BtTag.BIT_FLAG, new Boolean(false));
			controlBitTag.setControlTag();
			//check that the tag was created successfully
			if (controlBitTags.get(tag)!=null)
				throw new Exception ("abstractMessage:controlBitTag could not be created exception for tag "+tag.getName());
		}
		
		/*
		 * 3. place the tag with its default value at the tags table
		 * and at the vector of its type
		 */
		tags.put(tag,tag.getDefault());
		// Position in this vector fixes the tag's place on the wire, so changing the order of
		// addTag calls changes the encoding.
		tagsForType[tag.getType()].addElement(tag);

		/*
		 * 4. if the tag to be added is not of the "bool" type and the useControl is true 
		 * then add the controlBitTag (initialized as false) to the tags table,
		 * to the controlBitTags and to the boolean tags vector.
		 */
		if ((tag.getType()!=BtTag.BIT_FLAG)&&useControl){
			controlBitTags.put(tag,controlBitTag);
			// The control tag joins the boolean vector, so its on/off state travels as one more
			// flag after the boolean tags added so far.
			tags.put(controlBitTags.get(tag),new Boolean(false));
			tagsForType[controlBitTag.getType()].addElement(controlBitTag);
		}

		/*
		 * 5. if a boolean tag was added then update the number of bytes 
		 * necessary to hold the "on/off" boolean flags.
		 */
		if ((tag.getType()==BtTag.BIT_FLAG)||useControl){
			//one byte holds 8 flags
			if (tagsForType[BtTag.BIT_FLAG].size()%8==0)
				noBytesForBitFlags = tagsForType[BtTag.BIT_FLAG].size()/8;
			else{
				//plus the additional byte for the remaining flags
				noBytesForBitFlags =1+(int)Math.ceil(tagsForType[BtTag.BIT_FLAG].size()/8);
			}
		}
	}
	
	/**<exist>
	 * Check whether tha tag exists.
	 * @param tag : the id of the tag
	 * @return true : if tag exists; false, other
	 */
	public boolean exist(BtTag tag){
		return tags.get(tag)!=null;			
	}
	
	
	
	/**<transported>
	 * determines whether the tag has been placed to the message/is transported.<br>
	 * Boolean tags are always transported.
	 * @param tag : the id of the tag
	 * @return true : if transported<br>
	 * false : otherwise
	 */
	public boolean transported(BtTag tag){
		if (tag.getType()== BtTag.BIT_FLAG)
			return true;
		else{
			// Non-boolean tags need a control tag here, as in writing.
			Boolean b = (Boolean)tags.get(controlBitTags.get(tag));
			return b.booleanValue();
		}
	}
	
	/**<getTagBool>
	 * Get the value of a boolean tag.
	 * @param tag : tag id 
	 * @return the value of requested tag
	 */
	public boolean getTagBool(BtTag tag){
		Boolean rb = (Boolean)tags.get(tag);
		if (rb==null)
			System.out.println("abstractMessage: tag not found in getTagBool "+tag.getName());
		// A missing tag is reported, and the unboxing then still throws NullPointerException.
		return rb.booleanValue();
	}
	
	/**<setTagBool>
	 * Set the value of a boolean tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagBoolean(BtTag tag, Boolean value){
		try{
			coreSetTag(tag,value);
		}
		catch(Exception e){
			System.out.println("AbstractMessage: exception in setTagBool "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**<setTagBool>
	 * Set the value of a boolean tag.
	 * @param tag : tag id 
	 * @param value : the value of the tag
	 */
	public void setTagBool(BtTag tag, boolean value){
		setTagBoolean(tag,new Boolean(value));
	}
	
	
	/**<getTag>
	 * Get the value of a boolean or string or integer or float tag.
	 * @param tag : tag id
	 * @return requested value
	 */
	public Object getTag(BtTag tag){
		return tags.get(tag);
	}
	
	
	/**<getTagString>
	 * Get the value of a string tag.
	 * @param tag : tag id
	 * @return the value of requested tag
	 */
	public String getTagString(BtTag tag){
		return (String)tags.get(tag);
	}
	
	
	/**
	 * Method that calculates the control value of a tag by comparing its value
	 * with the base message's value (or the default one) and sets the control tag.
	 * @param tag
	 * @param value
	 * @throws Exception
	 */
	private void calculateAndSetControlTag(BtTag tag, Object value) throws Exception{
		boolean controlValue=false;
		Object defaultValue;
		if (baseMessage==null)//use default value 
			defaultValue = tag.getDefault();
		else
			defaultValue = baseMessage.getTag(tag);
		
		switch(tag.getType()){
			case BtTag.INT_VALUE:
				// The control bit is true only when the value differs from the base message's
				// value, or from the default when there is no base. Only such values are written.
				controlValue= (((Integer)defaultValue).intValue()!=((Integer)value).intValue())?true:false;
				break;
			case BtTag.FLOAT_VALUE:
				controlValue=  (((Float)defaultValue).floatValue()!=((Float)value).floatValue())?true:false;
				break;
			case BtTag.STRING:
				controlValue = ((String)defaultValue).compareTo((String)value)==0?false:true;
				break;
			case BtTag.BIT_FLAG:
				return;
			default:
				throw new Exception ("abstractMessage:Tag "+tag.getName()+"  no correct type specified is calculateAndSetControlTag excpetion");
		}
		System.out.println("control value="+controlValue+" value="+value.toString()+" defaultValue="+defaultValue.toString());
		// The tag must have a control tag, and that control tag is boolean, so setTag stores it
		// through case 0.
		setTag((BtTag)controlBitTags.get(tag),new Boolean(controlValue));
		
	}
		
	/**<setTagString>
	 * Set the value of a string tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagString(BtTag tag, String value){
		try{
			// A null value throws NullPointerException before anything is stored.
			coreSetTag(tag, new String(value));
			// A tag with a control tag is written only when that flag is on, so the flag follows
			// the value, as in the int and float setters.
			if (controlBitTags.get(tag)!=null) calculateAndSetControlTag(tag, value);
		}
		catch(Exception e){
			System.out.println("AbstractMessage: exception in setTagString "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**<getTagInt>
	 * Get the value of a integer tag.
	 * @param tag : tag id
	 * @return the value of requested tag
	 */
	public int getTagInt(BtTag tag){
		Integer rb = (Integer)tags.get(tag);
		if (rb==null)
			System.out.println("abstractMessage: tag not found in getTagInt "+tag.getName());
		return rb.intValue();
				
	}
	
	
	/**<setTagInt>
	 * Set the value of an integer tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagInteger(BtTag tag, Integer value){
		try{
			coreSetTag(tag, value);
			if (controlBitTags.get(tag)!=null) calculateAndSetControlTag(tag, value);
		}
		catch(Exception e){
			System.out.println("AbstractMessage: exception in setTagInt "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**<setTagInt>
	 * Set the value of an integer tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagInt(BtTag tag, int value){
		setTagInteger(tag,new Integer(value));
		
	}
	
	
	
	/**<getTagFloat>
	 * Get the value of a float tag.
	 * @param tag : tag id
	 * @return the value of the requested tag
	 */
	public float getTagFloat(BtTag tag){
		Float rb = (Float)tags.get(tag);
		if (rb==null)
			System.out.println("abstractMessage: tag not found in getTagFloat "+tag.getName());
		return rb.floatValue();
	}
	
	
	/**<setTagFloat>
	 * Set the value of a float tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagFloat(BtTag tag, Float value){
		try{
			coreSetTag(tag, value);
			if (controlBitTags.get(tag)!=null) calculateAndSetControlTag(tag, value);
		}
		catch(Exception e){
			System.out.println("AbstractMessage: exception in setTagFloat "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the tag to the base message's value, or to its default value
	 * when there is no base message.
	 * @param tag
	 */
	private void setTheDiffOrDefault(BtTag tag){
		Object value;
		if (baseMessage==null)//use default value 
			value = tag.getDefault();
		else
			value = baseMessage.getTag(tag);
		coreSetTag(tag,value);
	}
	
	/**<setTagFloat>
	 * Set the value of a float tag.
	 * @param tag : tag id
	 * @param value : the value of the tag
	 */
	public void setTagFloat(BtTag tag, float value){
		setTagFloat(tag, new Float(value));
	}
		
	
	/**<writeMessageToOutputStream>
	 * Write the message to the output stream.<br>
	 * Firstly, the boolean flags are written followed by the int values followed
	 * by float and string values.
	 * @param out_stream : the stream where the message should be written
	 * @throws Exception : in cases of failures.
	 */
	public void writeMessageToOutputStream(DataOutputStream out_stream)throws Exception{
		//writing the flag fields
		int tagsNo = tagsForType[BtTag.BIT_FLAG].size();
		if ( tagsNo != 0 ){
			byte[] bit_flags = new byte[noBytesForBitFlags];
			int i;
			for (i=0;i<noBytesForBitFlags;i++)
				bit_flags[i] = 0;
			int currentByte =-1;
			for (i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.BIT_FLAG].elementAt(i);
				// Flag i goes to byte i/8 under mask FLAGS_MASKS[i%8], low bit first. With 10
				// flags, flag 9 lands in byte 1 under mask 2.
				int modBit=i%8;
				if (modBit==0)
						currentByte++;
				
				if (((Boolean)tags.get(tag)).booleanValue())
						bit_flags[currentByte] |= FLAGS_MASKS[modBit];

			}
			// Readers must hold the same tags in the same order per type, because the stream
			// carries no names or counts. After exactly noBytesForBitFlags flag bytes come only
			// the int, float and string values whose control flag is true, in vector order.
			out_stream.write(bit_flags,0,noBytesForBitFlags);
		}
		tagsNo = tagsForType[BtTag.INT_VALUE].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.INT_VALUE].elementAt(i);
				// Every int, float and string tag here needs a control tag from addTag(tag, true).
				// Without one, tags.get(null) throws a NullPointerException from Hashtable.
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				if (((Boolean)tags.get(controlTag)).booleanValue()){
					out_stream.writeInt(((Integer)tags.get(tag)).intValue());
				}
			}
		}
		tagsNo = tagsForType[BtTag.FLOAT_VALUE].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.FLOAT_VALUE].elementAt(i);
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				if (((Boolean)tags.get(controlTag)).booleanValue())
					out_stream.writeFloat(((Float)tags.get(tag)).floatValue());
			}
		}
		
		tagsNo = tagsForType[BtTag.STRING].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.STRING].elementAt(i);
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				if (((Boolean)tags.get(controlTag)).booleanValue()){
					// writeUTF limits the encoded string to 65535 bytes and throws
					// UTFDataFormatException beyond that.
					out_stream.writeUTF((String)tags.get(tag));
				}
			}
		}
		out_stream.flush();
		
	}

	
	/**<ReadMessageFromInputStream>
	 * Read the message from the inputstream.<br>
	 * Firstly, the boolean flags are read followed by the int values followed
	 * by float and string values.
	 * @param in_stream : the stream where the message should be read from.
	 * @throws Exception : in cases of failures.
	 */
	public void readMessageFromInputStream(DataInputStream in_stream)throws IOException,Exception{
		//reading the flag fields
		int tagsNo = tagsForType[BtTag.BIT_FLAG].size();
		if ( tagsNo != 0 ){
			byte[] bit_flags = new byte[noBytesForBitFlags];
			// Blocks until all flag bytes arrive, and throws EOFException if the stream ends
			// first.
			in_stream.readFully(bit_flags);
			int currentByte =-1;
			for (int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.BIT_FLAG].elementAt(i);
				int modBit=i%8;
				if (modBit==0)
					currentByte++;
				// Both sides promote to int with sign extension, so the -128 mask for bit 7
				// compares equal when that bit is set.
				if ((bit_flags[currentByte]&FLAGS_MASKS[modBit])==FLAGS_MASKS[modBit])
						coreSetTag(tag,new Boolean(true));
				else
					coreSetTag(tag,new Boolean(false));
			}
		}
		tagsNo = tagsForType[BtTag.INT_VALUE].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.INT_VALUE].elementAt(i);
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				// A value is absent from the stream when its control flag is false. The tag then
				// takes the base message's value, or the default, so the reader needs the same
				// base as the writer to rebuild the same message.
				if (!((Boolean)tags.get(controlTag)).booleanValue())
					setTheDiffOrDefault(tag);
				else{
					coreSetTag(tag,new Integer(in_stream.readInt()));
				}
			}
		}
		tagsNo = tagsForType[BtTag.FLOAT_VALUE].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.FLOAT_VALUE].elementAt(i);
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				if (!((Boolean)tags.get(controlTag)).booleanValue())
					setTheDiffOrDefault(tag);
				else{
					coreSetTag(tag, new Float(in_stream.readFloat()));
				}
			}
		}
		
		tagsNo = tagsForType[BtTag.STRING].size();
		if (tagsNo!=0){
			for(int i=0;i<tagsNo;i++){
				BtTag tag=(BtTag)tagsForType[BtTag.STRING].elementAt(i);
				BtTag controlTag =(BtTag) controlBitTags.get(tag);
				if (!((Boolean)tags.get(controlTag)).booleanValue())
					setTheDiffOrDefault(tag);
				else{
					coreSetTag(tag,in_stream.readUTF());
				}
			}
		}		
		
	}
	
	/**
	 * Debugging function that prints the message to the system output stream.
	 */
	public void printMessage(){
		for (int i=0;i<BtTag.NO_TAG_TYPES;i++){
			int tagsNo = tagsForType[i].size();
			for(int j=0;j<tagsNo;j++){
				BtTag tag = (BtTag)tagsForType[i].elementAt(j);
				System.out.println("<"+tag.getName()+">"+tags.get(tag).toString()+","+tag.getType()+"</"+tag.getName()+">");
			}
		}
	}
	
	/**<getMessageAsString>
	 * Returns the message output as XML-like text.
	 * @return the message stored as string
	 */
	public String getMessageAsString(){
		String s="";
		for (int i=0;i<BtTag.NO_TAG_TYPES;i++){
			int tagsNo = tagsForType[i].size();
			for(int j=0;j<tagsNo;j++){
				BtTag tag = (BtTag)tagsForType[i].elementAt(j);
				// Tags appear grouped by type in wire order, not in the order they were added.
				s=s+"<"+tag.getName()+">"+tags.get(tag).toString()+","+tag.getType()+"</"+tag.getName()+">";
			}
		}
		return s;
	}
}
