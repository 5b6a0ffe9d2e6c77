/*
 * Reads map coverage entries from resource/coverage.txt into m_coverageInfo when constructed. The
 * first line is skipped as a header, and each later line becomes one CoverageInfo filled column by
 * column from tab-separated values. If the file cannot be opened or read, the stack trace is
 * printed and the list keeps the entries read so far.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;
import java.util.Vector;

public class MapCoverages{
	public Vector<CoverageInfo> m_coverageInfo;
	
	/**
	 * One map image and its calibration: pixel size, rotation angle in degrees, geographic bounds,
	 * and two reference points. Each reference point gives a pixel position with its latitude and
	 * longitude, which MapCalculator uses.
	 */
	public class CoverageInfo{
		int     m_type;
		String  m_filename;
		int     m_width;
		int     m_height;
		double  m_degree; 
		double  m_south;
		double  m_north;
		double  m_west;
		double  m_east;
		
		int     m_pt1x;
		int     m_pt1y;
		double  m_pt1Latitude;
		double  m_pt1Longitude;
		
		int     m_pt2x;
		int     m_pt2y;
		double  m_pt2Latitude;
		double  m_pt2Longitude;
	};
	
	MapCoverages(){
		m_coverageInfo = new Vector<CoverageInfo>();
		
		File aFile = new File("resource/coverage.txt");
		try {
			BufferedReader input =  new BufferedReader(new FileReader(aFile));
		    try {
		    	String aLine;
		    	aLine =  input.readLine(); //skip the first line
		    	// Columns are read in field order: type, filename, width, height, angle, south,
		    	// north, west, east, then x, y, latitude and longitude for each point. A line with
		    	// fewer columns leaves the remaining fields at 0 or null, and a blank line still
		    	// adds an entry with all defaults. A non-numeric column throws
		    	// NumberFormatException, which the IOException handler does not catch.
		    	while (( aLine = input.readLine()) != null){
		    		Scanner scanner = new Scanner(aLine);
		    		scanner.useDelimiter("\t");
		    		CoverageInfo coverageInfo = new CoverageInfo();
		    		if(scanner.hasNext()) coverageInfo.m_type      =  Integer.parseInt (scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_filename  =  scanner.next();
		    		if(scanner.hasNext()) coverageInfo.m_width     =  Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_height    =  Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_degree    =  Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_south     =  Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_north     =  Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_west      =  Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_east      =  Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt1x      =  Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt1y      =  Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt1Latitude   = Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt1Longitude  = Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt2x          = Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt2y          = Integer.parseInt(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt2Latitude   = Double.parseDouble(scanner.next());
		    		if(scanner.hasNext()) coverageInfo.m_pt2Longitude  = Double.parseDouble(scanner.next());
		    		
		    		m_coverageInfo.add(coverageInfo);
		    	}
		    }finally {
		    	input.close();
		    }		
		}catch (IOException ex){
			ex.printStackTrace();
		}
	}
}
