/**
 * Reads a raw metadata byte block and extracts the GPS latitude and longitude, a date-time string,
 * and the camera make and model. The constructor runs parseExif once. It checks a four-byte
 * leading marker, picks the byte order from a two-byte marker, then reads the first directory of
 * 12-byte entries into m_ifdItems. extractGPS follows the entry tagged 0x8825 to a second
 * directory in m_ifdGps, which parseCoordinate turns into signed decimal degrees. Every reader
 * advances the shared cursor m_pos and consults m_intel, so the call order matters; on a bounds
 * failure parsing stops and the fields keep their defaults.
 */
class ExifParser{
	byte[] m_exif;
	double m_latitude;
	double m_longitude;
	String m_datetime;
	String m_cameramake;
	String m_cameramodel;
	
	/**
	 * One 12-byte directory entry: a 2-byte tag, a 2-byte type, a 4-byte count, then a 4-byte
	 * value field. The value field is kept both as a number (m_address) and as its raw bytes,
	 * because short values are stored inline in those bytes.
	 */
	class IFDItem{
		long	m_tag;
		short   m_type;
		long	m_length;
		long	m_address;
		byte	m_addr1, m_addr2, m_addr3, m_addr4;
	};
	IFDItem[] m_ifdItems;
	IFDItem[] m_ifdGps;
	int  m_pos;
	boolean m_intel;
	
	public
	ExifParser(byte[] exif){
		// 360 lies outside the range isValidCoordinate accepts, so an absent or unreadable GPS
		// block reports an invalid coordinate.
		m_latitude = 360.0;
		m_longitude = 360.0;
		m_datetime = "";
		m_cameramake = "";
		m_cameramodel = "";
		m_exif = exif;
		if(m_exif==null)
			return;
		parseExif();
	}
	
	private
	boolean parseExif(){
		m_pos = 0;
		if(!checkExifTag())
			return false;
		
		if(!checkEndian())
			return false;
		
		if(!hasBytes(m_pos, 4))
			return false;
		// Offsets in the block count from index 6, just past the 4-byte marker and the 2 skipped
		// bytes, where the byte-order marker sits. Each offset read therefore gets +6 to become an
		// array index.
		long startIFD = getStartPos();		
		if(!hasBytes(startIFD, 2))
			return false;
		m_pos = (int)startIFD;
		
		long num_IFDItems = getShort();
		// Every entry is 12 bytes, so a count of 5 needs 60 bytes from m_pos. Checking this up
		// front lets parseIFDItems read without bounds checks of its own.
		if(!hasBytes(m_pos, num_IFDItems*12))
			return false;
		m_ifdItems = new IFDItem[(int)num_IFDItems];
		if(!parseIFDItems())
			return false;
		
		if(extractGPS())
			parseCoordinate();
		
		IFDItem  item;
		for(int i=0;i<m_ifdItems.length;i++){
			item = m_ifdItems[i];
			// Tags not listed here are ignored, and if a tag appears twice the later entry wins.
			switch((int)item.m_tag){
			case 0x0132:
				m_datetime = getAscii(item);
				break;
			case 0x0110:
				m_cameramodel = getAscii(item);
				break;
			case 0x010F:
				m_cameramake = getAscii(item);
				break;
			}
		}		
		
		return true;
	}
	
	private
	String getAscii(IFDItem item){
		String ret = "";
		
		if(item.m_type!=2)
			return ret;
		
		// A count over 4 means the text lives at the offset in m_address; otherwise it sits in the
		// value bytes. The count includes a terminating byte, so length-1 characters are read and
		// zero bytes are dropped. For example, an inline count of 3 yields m_addr1 followed by
		// m_addr2.
		if(item.m_length>4){
			if(!hasBytes(item.m_address + 6, item.m_length - 1))
				return ret;
			for(int j=0;j<item.m_length-1;j++){
				char cc = (char)m_exif[(int)item.m_address + 6 + j];
				if(cc!=0)
					ret += cc;
			}
		}else{
			if(item.m_length>1)
				ret+=(char)item.m_addr1;
			if(item.m_length>2)
				ret+=(char)item.m_addr2;
			if(item.m_length>3)
				ret+=(char)item.m_addr3;
		}
		System.out.println(ret);
		return ret;
	}
	
	private
	boolean parseCoordinate(){
		// Both direction flags default to false, so without a reference entry the value is negated
		// as if it were south or west.
		boolean north = false;
		boolean east = false;
		IFDItem item;
		for(int i=0;i<m_ifdGps.length;i++){
			item = m_ifdGps[i];
			// A reference entry holds one letter plus a terminator inline. Any letter other than
			// the two accepted returns false before the sign step runs.
			if(item.m_tag==0x1 && item.m_type==2 && item.m_length==2){
				if(item.m_addr1==0x4E){ //N
					north = true;
				}else if(item.m_addr1==0x53){ //S
					north = false;
				}else{
					return false;
				}
			}
			
			if(item.m_tag==0x3 && item.m_type==2 && item.m_length==2){
				if(item.m_addr1==0x45){ //E
					east = true;
				}else if(item.m_addr1==0x57){ //W
					east = false;
				}else{
					return false;
				}
			}
			
			// The value is three rationals (numerator, then denominator, 4 bytes each, 24 bytes in
			// total) for degrees, minutes and seconds, summed as d + m/60 + s/3600. For example,
			// 35/1, 30/1, 0/1 gives 35.5.
			if(item.m_tag==0x2 && item.m_type==5 && item.m_length==3 && hasBytes(item.m_address+6, 24)){
				m_pos = (int)item.m_address+6;
				long degree1 = getLong();
				long degree2 = getLong();
				long minute1 = getLong();
				long minute2 = getLong();
				long second1 = getLong();
				long second2 = getLong();
				
				m_latitude = (double)degree1/degree2;
				m_latitude += (double)minute1/(60*minute2);
				m_latitude += (double)second1/(3600*second2);
			}
			if(item.m_tag==0x4 && item.m_type==5 && item.m_length==3 && hasBytes(item.m_address+6, 24)){
				m_pos = (int)item.m_address+6;
				long degree1 = getLong();
				long degree2 = getLong();
				long minute1 = getLong();
				long minute2 = getLong();
				long second1 = getLong();
				long second2 = getLong();
				
				m_longitude = (double)degree1/degree2;
				m_longitude += (double)minute1/(60*minute2);
				m_longitude += (double)second1/(3600*second2);
			}
		}
				
		if(!north)
			m_latitude *= -1.0;
		if(!east)
			m_longitude *= -1.0;
		
		return true;
	}
	
	private 
	boolean extractGPS(){
		IFDItem  item;		
		for(int i=0;i<m_ifdItems.length;i++){
			// Resetting inside the loop leaves m_ifdGps null unless an entry with the tag is found
			// and its directory is read in full.
			m_ifdGps = null;
			item = m_ifdItems[i];
			if(item.m_tag==0x8825){
				if(!hasBytes(m_ifdItems[i].m_address+6, 2))
					return false;
				m_pos = (int)m_ifdItems[i].m_address+6;
				// The GPS directory uses the same 12-byte entry layout as the first directory.
				int  num_gpsItems = (int)getShort();
				if(!hasBytes(m_pos, num_gpsItems*12L))
					return false;
				m_ifdGps = new IFDItem[num_gpsItems];
				for(int j=0;j<m_ifdGps.length;j++){
					m_ifdGps[j] = new IFDItem();
					m_ifdGps[j].m_tag = getShort();
					m_ifdGps[j].m_type = (short)getShort();
					m_ifdGps[j].m_length = getLong();
					m_ifdGps[j].m_addr1 = m_exif[m_pos];
					m_ifdGps[j].m_addr2 = m_exif[m_pos+1];
					m_ifdGps[j].m_addr3 = m_exif[m_pos+2];
					m_ifdGps[j].m_addr4 = m_exif[m_pos+3];
					m_ifdGps[j].m_address = getLong();
				}
				
				return true;				
			}
		}
		
		return false;
	}
	
	private
	boolean parseIFDItems(){		
		for(int i=0;i<m_ifdItems.length;i++){
			m_ifdItems[i] = new IFDItem();
			m_ifdItems[i].m_tag = getShort();
			m_ifdItems[i].m_type = (short)getShort();
			m_ifdItems[i].m_length = getLong();
			m_ifdItems[i].m_addr1 = m_exif[m_pos];
			m_ifdItems[i].m_addr2 = m_exif[m_pos+1];
			m_ifdItems[i].m_addr3 = m_exif[m_pos+2];
			m_ifdItems[i].m_addr4 = m_exif[m_pos+3];
			m_ifdItems[i].m_address = getLong();
		}
		return true;
	}
	
	/**
	 * Reads 4 bytes at m_pos and advances past them: least significant byte first when m_intel is
	 * set, most significant first otherwise. For example, bytes 08 00 00 00 give 8 in the first
	 * order and 134217728 in the second.
	 */
	private
	long getLong(){
		long ret =0;
		if(m_intel){
			ret+=(0xFF & m_exif[m_pos++]);
			ret+=(0xFF & m_exif[m_pos++])*256;
			ret+=(0xFF & m_exif[m_pos++])*256*256;
			ret+=(0xFF & m_exif[m_pos++])*256*256*256;
		}else{
			ret+=(0xFF & m_exif[m_pos++])*256*256*256;
			ret+=(0xFF & m_exif[m_pos++])*256*256;
			ret+=(0xFF & m_exif[m_pos++])*256;
			ret+=(0xFF & m_exif[m_pos++]);
		}
		return ret;
	}
	
	private
	long getShort(){
		long ret =0;
		if(m_intel){
			ret+=(0xFF & m_exif[m_pos++]);
			ret+=(0xFF & m_exif[m_pos++])*256;
		}else{
			ret+=(0xFF & m_exif[m_pos++])*256;
			ret+=(0xFF & m_exif[m_pos++]);
		}
		return ret;
	}
	
	/**
	 * Turns the 4-byte offset of the first directory into an array index by adding the 6-byte
	 * base.
	 */
	private
	long getStartPos(){
		return getLong()+6;
	}
	
	/**
	 * Skips 2 bytes after the leading marker and sets m_intel from the two-byte order marker. It
	 * then skips that marker and the 2 bytes after it, so m_pos lands on the first-directory
	 * offset.
	 */
	private
	boolean checkEndian(){
		m_pos+=2;		

		byte[] tagIntel = new byte[2];
		tagIntel[0]=0x49;
		tagIntel[1]=0x49;
		
		byte[] tagMotorola = new byte[2];
		tagMotorola[0]=0x4D;
		tagMotorola[1]=0x4D;
		
		if(memcmp(m_pos, tagIntel)==0)
			m_intel = true;
		else if(memcmp(m_pos, tagMotorola)==0)
			m_intel = false;
		else
			return false;
		
		m_pos+=4;
		
		return true;
	}
	
	private
	boolean checkExifTag(){
		byte[] tagExif = new byte[4];		
		tagExif[0]=0x45;
		tagExif[1]=0x78;
		tagExif[2]=0x69;
		tagExif[3]=0x66;
		
		if(memcmp(m_pos, tagExif)==0){
			m_pos+=4;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Guards every read: true only when the range [pos, pos+count) lies inside the array, so
	 * negative values or an offset past the end give false.
	 */
	private
	boolean hasBytes(long pos, long count){
		return pos>=0 && count>=0 && pos+count<=m_exif.length;
	}
	
	/**
	 * Returns 0 when tag matches the bytes starting at index, and -1 on a mismatch or when the
	 * comparison would run past the end.
	 */
	private
	int memcmp(int index, byte[] tag){
		if(!hasBytes(index, tag.length))
			return -1;
		for(int i=0;i<tag.length;i++){
			if(m_exif[index]!=tag[i])
				return -1;
			index++;
		}
		
		return 0;
	}
	
	/**
	 * The limits sit just above 90 and 180, so the 360 defaults and their negations fail.
	 */
	boolean isValidCoordinate(){
		if(Math.abs(m_latitude)<90.1 && Math.abs(m_longitude)<180.1)
			return true;
		
		return false;
	}
	
	double getLatitude(){
		return m_latitude;
	}
	double getLongitude(){
		return m_longitude;
	}
	
	String getDateTime(){
		return m_datetime;
	}
	
	String getCameraMake(){
		return m_cameramake;
	}
	
	String getCameraModel(){
		return m_cameramodel;
	}
}
