/*
 * Shows one map window. The caller sets the coverage, adds coordinates that are turned into pixel
 * points at once, and then calls showMap to load the coverage's background image, centre on the
 * first pin and lay out the controls. Each pin that falls inside the panel gets a numbered
 * checkbox, and the drawing panel keeps the pin together with its checkbox. The check, save and
 * repaint actions all work through the panel's pin list, and setCoverage must come before
 * addCoordinate because the calculator is built from the stored coverage.
 */
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

class DestinationMap {

    JFrame m_frame;
    /**
     * Pixel points in the order they were added; the first one is the destination and drives the
     * caption, the title and the centring.
     */
    Vector<PinInfo> m_pins;
    MapCoverages.CoverageInfo m_coverage;
    DrawingPanel m_drawing_panel = null;

    class PinInfo {

        String m_desc;
        Point m_pt;
    }

    public DestinationMap(int x, int y) {

        m_pins = new Vector<PinInfo>();

        m_frame = new JFrame("Map");
        // A 1000 x 600 window; the panel, the buttons and the checkbox columns sit at fixed pixel
        // positions inside it.
        m_frame.setBounds(x, y, 1000, 600);
        m_frame.setVisible(true);

        Container content = m_frame.getContentPane();

        content.setLayout(null);

        try {
            Image img = ImageIO.read(new File("resource/icon.png"));
            m_frame.setIconImage(img);
        } catch (IOException ex) {
            System.out.println("Exception DestinationMap()...");
            ex.printStackTrace();
        }
    }

    void setCoverage(MapCoverages.CoverageInfo coverage) {

        m_coverage = coverage;
    }

    void addCoordinate(double latitude, double longitude, String desc) {

        MapCalculator calc = new MapCalculator(m_coverage);
        PinInfo pinInfo = new PinInfo();
        // Converts with the coverage that is current at call time, so a later setCoverage does not
        // move pins already added.
        pinInfo.m_pt = calc.GetXY(latitude, longitude);
        pinInfo.m_desc = desc;

        m_pins.add(pinInfo);
    }

    void showMap() {
        // 背景画像読み込み
        String filename = "resource/map/";
        filename += m_coverage.m_filename;

        BufferedImage img = null;
        try {
            // If the background cannot be read, img stays null and is still passed to the panel.
            img = ImageIO.read(new File(filename));
        } catch (IOException ex) {
            System.out.println("Exception showMap() read map image...");
            ex.printStackTrace();
        }

        if (m_drawing_panel == null) {
            m_drawing_panel = new DrawingPanel(img);
        }

        String desc = "";

        if (m_pins.size() > 0) {
            desc = m_pins.get(0).m_desc;

            // Called before the visibility test below, which reads the panel's offsets.
            m_drawing_panel.SetCenter(m_pins.get(0).m_pt.x, m_pins.get(0).m_pt.y);
        }

        Container content = m_frame.getContentPane();

        // ラベル
        JLabel descLabel = new JLabel(desc);
        Rectangle labelBounds = new Rectangle(0, 500, 540, 20);
        descLabel.setBounds(labelBounds);
        content.add(descLabel);

        JButton checkAllButton = new JButton("Check All");
        Rectangle checkAllBounds = new Rectangle(640, 500, 180, 20);
        checkAllButton.setBounds(checkAllBounds);
        ActionCheckAll checkAllAction = new ActionCheckAll();
        checkAllAction.m_check = true;
        checkAllButton.addActionListener(checkAllAction);
        content.add(checkAllButton);

        JButton uncheckAllButton = new JButton("Uncheck All");
        Rectangle uncheckAllBounds = new Rectangle(820, 500, 180, 20);
        uncheckAllButton.setBounds(uncheckAllBounds);
        ActionCheckAll uncheckAllAction = new ActionCheckAll();
        uncheckAllAction.m_check = false;
        uncheckAllButton.addActionListener(uncheckAllAction);
        content.add(uncheckAllButton);

        JButton saveImageButton = new JButton("Save Map as Picture");
        Rectangle saveImageBounds = new Rectangle(640, 520, 180, 20);
        saveImageButton.setBounds(saveImageBounds);
        saveImageButton.addActionListener(new ActionSaveAsImage());
        content.add(saveImageButton);

        JButton saveTextButton = new JButton("Save Checked City List");
        Rectangle saveTextBounds = new Rectangle(820, 520, 180, 20);
        saveTextButton.setBounds(saveTextBounds);
        saveTextButton.addActionListener(new ActionSaveAsText());
        content.add(saveTextButton);

        if (m_pins.size() > 0) {
            String title = m_frame.getTitle();
            title += " - ";
            title += m_pins.get(0).m_desc;
            m_frame.setTitle(title);
        }

        int number = 1;
        for (int i = 0; i < m_pins.size(); ++i) {
            PinInfo pinInfo = m_pins.get(i);

            // Pins whose shifted position falls outside the panel (at or below 0, or past its
            // width or height) get no checkbox and are not added to the panel, so numbering counts
            // only the kept pins.
            if ((m_drawing_panel.m_offsetX + pinInfo.m_pt.x) <= 0
                    || (m_drawing_panel.m_offsetX + pinInfo.m_pt.x) > DrawingPanel.c_PanelW
                    || (m_drawing_panel.m_offsetY + pinInfo.m_pt.y) <= 0
                    || (m_drawing_panel.m_offsetY + pinInfo.m_pt.y) > DrawingPanel.c_PanelH) {
                continue;
            }

            // Stops once c_MaxPins pins have been kept.
            if (number > DrawingPanel.c_MaxPins) {
                break;
            }

            String strLabel = Integer.toString(number);
            strLabel += ": ";
            strLabel += pinInfo.m_desc;

            JCheckBox checkBox = new JCheckBox(strLabel);

            int left = 640;
            int top = 20 * (number - 1);

            // Checkboxes fill a first column at x = 640, one 20 px row each, and from the 26th on
            // a second column at x = 820 that starts again at the top. Number 26 gives top = 20 *
            // 25 - 500 = 0, and 25 rows end at y = 500, where the label and buttons begin.
            if (number > 25) {
                left += 180;
                top -= 500;
            }

            Rectangle checkBoxBounds = new Rectangle(left, top, 180, 20);
            checkBox.setBounds(checkBoxBounds);
            // Every pin starts checked.
            checkBox.setSelected(true);
            checkBox.addActionListener(new ActionCheckPin());
            content.add(checkBox);

            m_drawing_panel.AddPin(number, m_pins.get(i).m_pt.x, m_pins.get(i).m_pt.y, checkBox);

            ++number;
        }

        Rectangle panelBounds = new Rectangle(0, 0, DrawingPanel.c_PanelW, DrawingPanel.c_PanelH);
        m_drawing_panel.setBounds(panelBounds);

        content.add(m_drawing_panel);

        content.repaint();
    }

    /**
     * Any checkbox toggle repaints the window so that the panel redraws with the new state.
     */
    private class ActionCheckPin implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Container content = m_frame.getContentPane();
            content.repaint();
        }
    }
    private class ActionCheckAll implements ActionListener {

        /**
         * True for the Check All button, false for Uncheck All. setSelected fires no action
         * events, so this listener does its own single repaint instead of relying on the per-box
         * listeners.
         */
        public boolean m_check;

        @Override
        public void actionPerformed(ActionEvent e) {

            for (int i = 0; i < m_drawing_panel.m_pins.size(); ++i) {
                m_drawing_panel.m_pins.get(i).m_checkbox.setSelected(m_check);
            }

            Container content = m_frame.getContentPane();
            content.repaint();
        }
    }

    private class ActionSaveAsImage implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            JFileChooser chooser = new JFileChooser();
            int result = chooser.showSaveDialog(m_frame); // パネルを表示する

            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = chooser.getSelectedFile();

            int len = file.getPath().length();
            // Compares the last four characters of the path ignoring case, so "map" becomes
            // "map.png" while "map.PNG" is kept as it is.
            String extension = file.getPath().substring(len - 4).toLowerCase();
            if (extension.compareToIgnoreCase(".png") != 0) {
                String full_path = file.getPath();
                full_path += ".png";
                file = new File(full_path);
            }

            RenderedImage rendImage = myCreateImage(); // 描画処理
            try {
                ImageIO.write(rendImage, "png", file);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // JPanelを画像に描画してBufferedImageとして返す
        public RenderedImage myCreateImage() {
            // 描画準備
            BufferedImage bufferedImage = new BufferedImage(DrawingPanel.c_PanelW, DrawingPanel.c_PanelH,
                    BufferedImage.TYPE_INT_RGB);
            // Calls the panel's paintComponent directly into an offscreen RGB image of panel size,
            // so the checkboxes and buttons outside the panel are not in the picture.
            Graphics2D g2d = bufferedImage.createGraphics();
            // 実際に描画する
            m_drawing_panel.paintComponent(g2d);
            g2d.dispose();

            return bufferedImage;
        }
    }
    private class ActionSaveAsText implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {

            JFileChooser chooser = new JFileChooser();
            int result = chooser.showSaveDialog(m_frame); // パネルを表示する

            if (result != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File file = chooser.getSelectedFile();

            int len = file.getPath().length();
            String extension = file.getPath().substring(len - 4).toLowerCase();
            if (extension.compareToIgnoreCase(".txt") != 0) {
                String full_path = file.getPath();
                full_path += ".txt";
                file = new File(full_path);
            }

            try {
                FileWriter writer = new FileWriter(file);
                // Writes the label of each checked box, number included (for example "3: Name,
                // Region"), one per line with CRLF endings and in pin order; unchecked pins are
                // left out.
                for (int i = 0; i < m_drawing_panel.m_pins.size(); ++i) {
                    JCheckBox checkBox = m_drawing_panel.m_pins.get(i).m_checkbox;
                    if (checkBox.isSelected()) {
                        writer.write(checkBox.getText());
                        writer.write("\r\n");
                    }
                }
                writer.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
