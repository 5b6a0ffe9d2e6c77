/*
 * Loads a JPEG file's image metadata through ImageIO, finds the first marker segment reported as
 * unknown, and hands its raw bytes to ExifParser; the getters just forward to that parser. A
 * parser built from null is installed first. An early return or I/O failure therefore still leaves
 * the getters returning the defaults: empty strings and an invalid coordinate.
 */
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

class JpegImageInfo{
	private ExifParser m_parser;
	
	double getLatitude(){
		return m_parser.getLatitude();
	}	
	double getLongitude(){
		return m_parser.getLongitude();
	}	
	String getCameraMake(){
		return m_parser.getCameraMake();
	}
	String getCameraModel(){
		return m_parser.getCameraModel();
	}	
	String getDateTime(){
		return m_parser.getDateTime();
	}	
	boolean isValidCoordinate(){
		return m_parser.isValidCoordinate();
	}

	JpegImageInfo(File file){
		m_parser = new ExifParser(null);
		
		ImageInputStream iis=null;
		try {
			iis = ImageIO.createImageInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			// Takes the first registered JPEG reader and reads the metadata for image 0 only.
			Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
			ImageReader reader = iter.next();
			reader.setInput(iis);
			IIOMetadata metadata = reader.getImageMetadata(0);
			
			
			IIOMetadataNode jpegTree;
			IIOMetadataNode jpegVariety;
			IIOMetadataNode markerSequence;
			IIOMetadataNode currentMarkerSegment;
			String[] names = metadata.getMetadataFormatNames();
			if(names==null)
				return;
			if(names.length==0)
				return;
			// The tree for the first format name is expected to have a variety node first, with
			// the marker sequence as its next sibling. A missing node at any step returns and
			// keeps the default parser.
			jpegTree = (IIOMetadataNode)metadata.getAsTree(names[0]);
			if(jpegTree==null)
				return;
			jpegVariety = (IIOMetadataNode)jpegTree.getFirstChild();
			if(jpegVariety==null)
				return;
			markerSequence = (IIOMetadataNode)jpegVariety.getNextSibling();
			if(markerSequence==null)
				return;
			currentMarkerSegment = (IIOMetadataNode)markerSequence.getFirstChild();
			IIOMetadataNode unknownNode = null;
			
			// Scans every segment but keeps only the first one named unknown, ignoring case. Its
			// user object is cast to a byte array and used as the metadata block.
			while(currentMarkerSegment!=null){
				if(unknownNode==null && currentMarkerSegment.getNodeName().compareToIgnoreCase("unknown")==0)
					unknownNode = currentMarkerSegment;
				
				System.out.println(currentMarkerSegment.getNodeName());
				currentMarkerSegment = (IIOMetadataNode)currentMarkerSegment.getNextSibling();
				
			}
			
			if(unknownNode==null)
				return;
			
			byte[] exif = (byte[])unknownNode.getUserObject();
			m_parser = new ExifParser(exif);			

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
