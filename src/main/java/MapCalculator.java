/*
 * Maps geographic coordinates to pixel positions on a map image that may be rotated, using two
 * calibration points from a coverage entry. The constructor rotates both points by the map angle
 * and derives degrees per pixel along each rotated axis. From the rotated image corners it then
 * computes the latitude and longitude bounds that IsInMap tests. GetXY goes the other way: it
 * offsets from the rotated first point, then rotates back by the negative angle.
 */
import java.awt.Point;

/**
 * Converts between latitude/longitude and pixel positions on a rotated map image.
 */
public class MapCalculator{
	final MapCoverages.CoverageInfo m_coverage;
	double m_latPer;
	double m_lonPer;
	
	double m_south;
	double m_north;
	double m_west;
	double m_east;
	
	MapCalculator(MapCoverages.CoverageInfo coverage){
		m_coverage = coverage;
		
		int xx1, yy1, xx2, yy2;
		xx1 = getRotatedX(m_coverage.m_pt1x, m_coverage.m_pt1y, m_coverage.m_degree);
		yy1 = getRotatedY(m_coverage.m_pt1x, m_coverage.m_pt1y, m_coverage.m_degree);
		xx2 = getRotatedX(m_coverage.m_pt2x, m_coverage.m_pt2y, m_coverage.m_degree);
		yy2 = getRotatedY(m_coverage.m_pt2x, m_coverage.m_pt2y, m_coverage.m_degree);

		// Both scales are signed. With a zero angle, points (0,0) at 35.0/139.0 and (256,128) at
		// 34.5/140.0 give m_latPer = 0.5/-128 = -0.00390625 and m_lonPer = -1/-256 = 0.00390625.
		// The two points must differ in both rotated x and rotated y.
		m_latPer  = (m_coverage.m_pt1Latitude  - m_coverage.m_pt2Latitude )/(yy1-yy2);
		m_lonPer  = (m_coverage.m_pt1Longitude - m_coverage.m_pt2Longitude)/(xx1-xx2);

		int east_x, west_x, north_y, south_y;
		// The sign of the angle decides which image corners end up furthest east, west, north and
		// south after rotation. Each bound is then extrapolated from the first calibration point.
		if(m_coverage.m_degree<0.0){
			east_x  = getRotatedX(m_coverage.m_width, m_coverage.m_height, m_coverage.m_degree);
			west_x = 0;
			north_y = getRotatedY(m_coverage.m_width, 0, m_coverage.m_degree);
			south_y = getRotatedY(0, m_coverage.m_height, m_coverage.m_degree);
		}else{
			east_x  = getRotatedX(m_coverage.m_width, 0, m_coverage.m_degree);
			west_x = getRotatedX(0, m_coverage.m_height, m_coverage.m_degree);
			north_y = 0;
			south_y = getRotatedY(m_coverage.m_width, m_coverage.m_height, m_coverage.m_degree);
		}
		
		m_east  = (east_x-xx1)  * m_lonPer + m_coverage.m_pt1Longitude;
		m_west  = (west_x-xx1)  * m_lonPer + m_coverage.m_pt1Longitude;
		m_south = (south_y-yy1) * m_latPer + m_coverage.m_pt1Latitude;
		m_north = (north_y-yy1) * m_latPer + m_coverage.m_pt1Latitude;
	}
	
	Point GetXY(double latitude, double longitude){
		// Pixel distances are truncated toward zero. Continuing the example, 34.75/139.5 gives
		// distanceX = 0.5/0.00390625 = 128 and distanceY = -0.25/-0.00390625 = 64, so the point is
		// (128, 64).
		int distanceX = (int)((longitude - m_coverage.m_pt1Longitude)/m_lonPer); 
		int x = getRotatedX(m_coverage.m_pt1x, m_coverage.m_pt1y, m_coverage.m_degree) + distanceX;
		
		int distanceY = (int)((latitude - m_coverage.m_pt1Latitude)/m_latPer);
		int y = getRotatedY(m_coverage.m_pt1x, m_coverage.m_pt1y, m_coverage.m_degree) + distanceY;
		
		Point ptRet = new Point();
		ptRet.x = getRotatedX(x, y, -1.0*m_coverage.m_degree);
		ptRet.y = getRotatedY(x, y, -1.0*m_coverage.m_degree);
		
		return ptRet;
	}
	
	
	/**
	 * Bounds are inclusive. They compare against the values computed in the constructor, not
	 * against the south, north, west and east columns of the coverage entry.
	 */
	boolean IsInMap(double latitude, double longitude){
		if(longitude >= m_west && longitude <= m_east &&
		   latitude  >= m_south && latitude <= m_north)
			return true;
		
		return false;
	}
	
	/**
	 * Rotates (x, y) about the origin by theta degrees using the standard rotation formula and
	 * truncates toward zero. getRotatedY gives the matching y, and passing -theta undoes the
	 * rotation up to that truncation.
	 */
	int getRotatedX(int x, int y, double theta){
		double byRadian = Math.PI * theta / 180.0;
		int xx = (int)(Math.cos(byRadian)*x - Math.sin(byRadian)*y);
				
		return xx;
	}
	int getRotatedY(int x, int y, double theta){
		double byRadian = Math.PI * theta / 180.0;
		int yy = (int)(Math.sin(byRadian)*x + Math.cos(byRadian)*y);
		
		return yy;
	}
}
