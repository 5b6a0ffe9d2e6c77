/*
 * Paints a map image shifted by a scroll offset, with numbered pin icons drawn over it for every
 * pin whose check box is selected. AddPin loads a small number image for each pin. SetCenter picks
 * the offset so that a given map point sits near the middle of the panel. paintComponent applies
 * that same offset to the map and to every pin.
 */
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class DrawingPanel extends JPanel{
	private static final long serialVersionUID = 1L;
	static final int c_PanelW=640;
	static final int c_PanelH=500;
	static final int c_MaxPins=50;
	static final int c_PinW=20;
	static final int c_PinH=20;
	
	int m_offsetX;
	int m_offsetY;
	
	Vector<PinInfo> m_pins;
	class PinInfo{
		BufferedImage m_img;
		JCheckBox  m_checkbox;
		Point	   m_pt;
	};
	
	BufferedImage img;
	
	DrawingPanel(BufferedImage img){
		this.img = img;
		
		m_pins = new Vector<PinInfo>();		
	}
	
	/**
	 * Pin positions are kept in map-image pixels, and the scroll offset is added only when
	 * painting. Numbers below 10 get a leading zero, so 7 loads 07.png. If reading fails, the
	 * image stays null and the pin is still added.
	 */
	void AddPin(int number, int x, int y, JCheckBox checkBox){
		PinInfo pinInfo = new PinInfo();
		pinInfo.m_pt = new Point(x,y);
		
		String filename = "resource/numbers_small/";
		if(number<10)
			filename+="0";
		filename+=Integer.toString(number);
		filename+=".png";
		
		try {
			pinInfo.m_img = ImageIO.read(new File(filename));
		} catch (IOException e) {
			pinInfo.m_img = null;
			e.printStackTrace();
		}
		
		pinInfo.m_checkbox = checkBox;
		m_pins.add(pinInfo);
	}
	
	void SetCenter(int x, int y){
		// Each axis is clamped so the map never scrolls past its far edge. On a 1000-pixel-wide
		// image, x=900 gives min(0, 320-900) = -580, then max(-580, 640-1000) = -360. If the image
		// is narrower than the panel, the second bound is positive and wins.
		m_offsetX = Math.min(0, c_PanelW/2 - x);
		m_offsetX = Math.max(m_offsetX, c_PanelW - img.getWidth());
		m_offsetY = Math.min(0, c_PanelH/2 - y);
		m_offsetY = Math.max(m_offsetY, c_PanelH - img.getHeight());
	}

	@Override 
	public void paintComponent(Graphics g){ 
		super.paintComponent(g); 		

		g.drawImage(img, m_offsetX, m_offsetY, this);
		// The list is walked backwards, so pins added earlier are painted last and appear on top.
		// Subtracting half the pin size centers each icon on its point.
		for(int i=m_pins.size()-1;i>=0;i--)
			if(m_pins.get(i).m_checkbox.isSelected())
				g.drawImage(m_pins.get(i).m_img, 					
							m_pins.get(i).m_pt.x + m_offsetX - c_PinW/2, 
							m_pins.get(i).m_pt.y + m_offsetY - c_PinH/2,
							this);
	}
}
